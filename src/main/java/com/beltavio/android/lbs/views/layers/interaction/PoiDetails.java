/*
 * Shows the details of one POI: its name and icon, a thumbnail tinted with the POI colour when
 * there is no icon, a single status line, a children count, a notice badge, action frames, and
 * favorite, my-list and special-offer marks. drawLayer reads the POI and the activity's state for
 * it and compares the result with values cached from the last update. If nothing differs it
 * returns early. Otherwise it passes everything to updateDetails, which writes the views and
 * refreshes part of the cache. setOverrideCurrentPoi replaces the activity's current POI for both
 * steps until it is reset to null.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PoiDetails extends LinearLayout implements Layer {

	public static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

	/**
	 * When non-null, getCurrentPoi returns this POI instead of the activity's current POI; null
	 * restores the default.
	 */
	private ObjectOfInterest overridePoi;

	public void setOverrideCurrentPoi(final ObjectOfInterest poi) {
		overridePoi = poi;
	}

	public ObjectOfInterest getCurrentPoi() {
		return overridePoi != null ? overridePoi : activity.getCurrentPoi();
	}

	private LbsActivity activity = null;

	private boolean visible = true;

	private TextView productName = null;

	private TextView noticeCountBadge = null;

	private View infoFrame = null;
	private View notesFrame = null;
	private View formsFrame = null;
	private View quizFrame = null;

	private ImageView favoriteImage = null;
	private ImageView onMyListImage = null;
	private ImageView specialOfferImage = null;
	private TextView categoryText = null;
	private ImageView productImage = null;
	private RelativeLayout thumbnailBackground = null;
	/**
	 * POI given to the last drawLayer pass; together with the caches below it decides whether
	 * drawLayer may return early.
	 */
	private ObjectOfInterest shownPoi = null;
	private boolean notesShown = false;
	private boolean onMyList = false;
	private boolean favorite = false;
	private boolean detailsEnabled = false;
	private TextView childrenCount = null;
	private View categoryFrame = null;

	private String lastDateText = null;

	/**
	 * Holds the deadline colour from the last update (set after updateDetails), not a number of
	 * days.
	 */
	private Integer lastForerunDays = null;

	public PoiDetails(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		activity = (LbsActivity) context;
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(Layouts.poi_details, null));
		initViews();
		// No onDraw painting is done; the view contents change only through drawLayer and
		// updateDetails.
		setWillNotDraw(true);
	}

	private void initViews() {
		productName = (TextView) findViewById(ViewIds.productName);
		categoryText = (TextView) findViewById(ViewIds.categoryDescription);
		productImage = (ImageView) findViewById(ViewIds.productImage);
		noticeCountBadge = (TextView) findViewById(ViewIds.poiInfoNoticeCountBadge);

		infoFrame = findViewById(ViewIds.showPoiInfoFrame);
		notesFrame = findViewById(ViewIds.showPoiNotesFrame);
		formsFrame = findViewById(ViewIds.showPoiFormsFrame);
		quizFrame = findViewById(ViewIds.showPoiQuizFrame);

		favoriteImage = (ImageView) findViewById(ViewIds.myFavoriteImageView);
		onMyListImage = (ImageView) findViewById(ViewIds.onMyListImageView);
		specialOfferImage = (ImageView) findViewById(ViewIds.specialOfferImageView);

		thumbnailBackground = (RelativeLayout) findViewById(ViewIds.thumbnailBackground);

		categoryFrame = findViewById(ViewIds.goIntoCategoryFrame);

		childrenCount = (TextView) findViewById(ViewIds.childrenCount);
	}

	@Override
	public void drawLayer(final Canvas canvas) {
		final ObjectOfInterest currentPoi = getCurrentPoi();
		final boolean onMyList = activity.isInMyList(currentPoi);
		final boolean favorite = activity.isFavorite(currentPoi);
		final boolean detailsEnabled = !activity.hasSelectedParent();
		final boolean inActiveSubtree = activity.isInSelectedSubtree(currentPoi);
		final boolean isNotesShown = currentPoi.hasNotesFiles();
		String dateText = null;

		// Fetched before the null check below, so the activity receives null when there is no POI.
		final Integer daysUntilDeadline = activity.getDaysUntilDeadline(currentPoi);
		Integer deadlineColor = null;
		if (currentPoi != null) {
			if (currentPoi.isDeadlinePoi()) {
				final Calendar calendar = currentPoi.getDeadline();
				if (calendar != null) {
					dateText = dateFormat.format(calendar.getTime());
					// For example, a deadline three days away gives the formatted date followed by
					// "(3 " plus the days string and ")". A null day count prints as "null".
					dateText = dateText + " (" + daysUntilDeadline + " " + AppHelper.getStringRes(ResourceIds.days) + ")";
				} else {
					dateText = AppHelper.getStringRes(ResourceIds.click_to_set_date);
				}
			}
			// The colour is computed for every non-null POI, including one without a deadline, and
			// is based only on the day count.
			deadlineColor = activity.getDeadlineColor(daysUntilDeadline);

		}

		// Returns early only if the same POI is shown and every tracked value matches. A changed
		// date text counts only when the new text is non-null, and a changed colour counts only
		// when the cached colour is non-null, so a change to null alone does not force an update.
		if (!(shownPoi == null || !shownPoi.equals(currentPoi) || dateText != null && !dateText.equals(lastDateText)
				|| lastForerunDays != null && !lastForerunDays.equals(deadlineColor) || onMyList != this.onMyList || favorite != this.favorite
				|| detailsEnabled != this.detailsEnabled || isNotesShown != notesShown)) {
			// up to date + appearance checks
			return;
		}

		if (currentPoi != null) {

			// Children are counted as visible only if the POI has some and does not hide them;
			// this drives the children count and the category frame.
			final boolean showChildren = currentPoi.hasChildren() && !currentPoi.hidesChildren();

			// showOnMap is passed as false, so infoFrame is hidden on every update from this path.
			updateDetails(showChildren, // true if it has children
					currentPoi.getChildCountText(), // children as string
					currentPoi.getLabel(), // title
					currentPoi.getDescription(), // description
					currentPoi.getIcon(), // bitmap
					showChildren && detailsEnabled || inActiveSubtree && !activity.isRootPoi(currentPoi), // show
					// children
					// button
					dateText, currentPoi.getNeededDays(), daysUntilDeadline, deadlineColor, currentPoi.hasOfferLabel(), favorite, onMyList, false, // showOnMap
					currentPoi.getNoticeCount(), // noticeCount
					currentPoi.hasQuestions(), // showQuiz
					currentPoi.hasForms() || currentPoi.hasForms(), // showForms
					currentPoi.hasNotesFiles());// showNotes
			// Cached only after a successful update, so the next drawLayer compares against what
			// is actually displayed.
			lastForerunDays = deadlineColor;
			lastDateText = dateText;
		} else {

			// Without a POI every action frame and mark is hidden. The onMyList, favorite and
			// notesShown caches keep their old values, because only updateDetails writes them.
			AppHelper.setViewVisibleOnUi(categoryFrame, false);

			setViewVisible(infoFrame, false);
			setViewVisible(formsFrame, false);
			setViewVisible(quizFrame, false);
			setViewVisible(notesFrame, false);

			AppHelper.setViewVisibleOnUi(specialOfferImage, false);
			AppHelper.setViewVisibleOnUi(favoriteImage, false);
			AppHelper.setViewVisibleOnUi(onMyListImage, false);
		}
		// shownPoi and detailsEnabled are recorded on both branches, so a null POI is also treated
		// as already shown on the next pass.
		shownPoi = currentPoi;
		this.detailsEnabled = detailsEnabled;
	}

	/**
	 * Writes the views and records notesShown, favorite and onMyList for the change check in
	 * drawLayer. Some parameters, such as showChildren, are passed but not read here.
	 */
	public void updateDetails(final boolean showChildrenButton, final String numberOfChildren, final String title, final String description,
			final Bitmap image, final boolean showChildren, final String dateText, final Integer forErunDays, final Integer daysUntilDeadline,
			final Integer daysUntilDeadlineColor, final boolean specialOffer, final boolean favorite, final boolean onMyList, final boolean showOnMap,
			final int noticeCount, final boolean showQuiz, final boolean showForms, final boolean showNotes) {

		productName.setText(title);
		productImage.setImageBitmap(image);
		// -1 is opaque white in ARGB, which leaves the background unchanged under MULTIPLY.
		// Without an image the background is tinted with the POI color, read from the shown POI,
		// which honours the override.
		thumbnailBackground.getBackground().setColorFilter(image != null ? -1 : getCurrentPoi().getColor(), PorterDuff.Mode.MULTIPLY);

		// override color
		if (daysUntilDeadlineColor != null) {
			// A deadline colour overrides the default text colour, and black is set back when
			// there is none, so a colour never stays over from a previous POI.
			categoryText.setTextColor(daysUntilDeadlineColor.intValue());
		} else {
			categoryText.setTextColor(Color.BLACK);
		}

		// The status line uses the first value present, in this order: date text, days until the
		// deadline, forerun days, a non-empty description, then an empty string.
		if (dateText != null) {
			categoryText.setText(dateText);
		} else if (daysUntilDeadline != null) {
			// The singular word is used only for plus or minus one. For example, -1 gives the
			// due_since text, ": 1 " and the day string, and 0 gives due_in, ": 0 " and the daysn
			// string.
			final String daysString = Math.abs(daysUntilDeadline.intValue()) == 1 ? AppHelper.getStringRes(ResourceIds.day) : AppHelper
					.getStringRes(ResourceIds.daysn);
			categoryText.setText(AppHelper.getStringRes(daysUntilDeadline.intValue() >= 0 ? ResourceIds.due_in : ResourceIds.due_since) + ": "
					+ Math.abs(daysUntilDeadline) + " " + daysString);
		} else if (forErunDays != null) {
			categoryText.setText(AppHelper.getStringRes(ResourceIds.forerun) + ": " + forErunDays + " " + AppHelper.getStringRes(ResourceIds.days));
		} else if (description != null && !description.isEmpty()) {
			categoryText.setText(description);
		} else {
			categoryText.setText("");
		}

		// The count text is written only when it will be shown; while hidden it keeps older text.
		if (showChildrenButton) {
			childrenCount.setText(numberOfChildren);
		}
		setViewVisible(childrenCount, showChildrenButton);
		// The status line takes up no space when it ended up as the empty string.
		setViewVisible(categoryText, !categoryText.getText().equals(""));

		setViewVisible(categoryFrame, showChildrenButton);

		// The badge text is always refreshed, but the badge is shown only for counts above zero.
		noticeCountBadge.setText("" + noticeCount);
		setViewVisible(noticeCountBadge, noticeCount > 0);

		setViewVisible(infoFrame, showOnMap);

		setViewVisible(formsFrame, showForms);
		setViewVisible(quizFrame, showQuiz);
		setViewVisible(notesFrame, showNotes);
		notesShown = showNotes;

		setViewVisible(favoriteImage, favorite);
		this.favorite = favorite;
		setViewVisible(onMyListImage, onMyList);
		this.onMyList = onMyList;
		setViewVisible(specialOfferImage, specialOffer);
	}

	/**
	 * Calls setVisibility only when the view is not already in the target state. false maps to
	 * GONE, so hidden views take up no layout space, and an INVISIBLE view is changed either way.
	 */
	private void setViewVisible(final View showPoiMapFrame, final boolean visible) {
		if (!visible && showPoiMapFrame.getVisibility() != View.GONE) {
			showPoiMapFrame.setVisibility(View.GONE);
		} else if (visible && showPoiMapFrame.getVisibility() != View.VISIBLE) {
			showPoiMapFrame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only records the flag; unlike PoiButtonCheckList, the Android visibility of this view is
	 * left unchanged.
	 */
	@Override
	public boolean setVisible(final boolean visible) {
		return this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}
}
