/*
 * Holds the child views of one form row and fills them from a PoiForm. bind writes the number,
 * title, value summary and due date, marks invalid forms and picks a state icon, a type icon and
 * the send status text. The five icon bitmaps are static: the first bind loads them, and every row
 * shares them afterwards. Tapping the state icon opens the form input through
 * FormListAdapter.startFormInput.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.PositioningActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ResultListener;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.poi.PoiForm;

import java.util.Date;

class FormRowHolder {

	/**
	 * Only this field is checked before loading, so the five icons are always filled together.
	 */
	private static Bitmap correctIcon = null;
	private static Bitmap sendIcon = null;
	private static Bitmap wrongIcon = null;
	private static Bitmap shareIcon = null;
	private static Bitmap uploadIcon = null;

	TextView formNumberText;
	TextView titleText;
	TextView labelText;
	TextView modifiedDateText;
	ImageView stateIndicator;
	ImageView typeIndicator;
	TextView sendStatusText;
	TextView errorIndicator;

	public void bind(String position, PoiForm item, final Integer categoryId, final int itemIndex, final PositioningActivity activity, final ResultListener resultListener) {
		formNumberText.setText(position);
		titleText.setText(item.getTitle());
		labelText.setText(item.getValueSummary());
		Date modifiedDate = item.getDueDate();
		// A form without a due date shows " --- " in place of a timestamp.
		modifiedDateText.setText((modifiedDate != null) ? AppHelper.formatLocalTimestamp(modifiedDate) : " --- ");

		boolean isValid = item.isValid();

		// An empty message shows only the error marker; null removes it from a row reused for a
		// valid form.
		errorIndicator.setError(!isValid ? "" : null);

		boolean hasValidation = item.hasValidation();

		Date syncTime = item.readSyncTime();

		final boolean isSent = item.isUploaded();

		if (correctIcon == null) {
			int iconHeight = (int) AppHelper.getDimensionRes(DimenRes.product_icon_height);
			int iconWidth = (int) AppHelper.getDimensionRes(DimenRes.product_icon_width);

			correctIcon = AppHelper.getResourceBitmap(DrawableRes.correct, iconWidth, iconHeight);
			sendIcon = AppHelper.getResourceBitmap(android.R.drawable.ic_menu_send, iconWidth, iconHeight);
			wrongIcon = AppHelper.getResourceBitmap(DrawableRes.wrong, iconWidth, iconHeight);
			shareIcon = AppHelper.getResourceBitmap(DrawableRes.infoview_share_space_symbol, iconWidth, iconHeight);
			uploadIcon = AppHelper.getResourceBitmap(DrawableRes.infoview_space_upload, iconWidth, iconHeight);
		}

		final boolean outdated = item.isOutdated();
		// A form counts as up to date only if it has been synced and is not outdated.
		final boolean uptodate = syncTime != null && !outdated;

		// Up to date wins over invalid. For example, a synced form that is outdated and invalid
		// shows the wrong icon, and the same form when valid shows the send icon.
		stateIndicator.setImageBitmap((uptodate) ? correctIcon : (!isValid) ? wrongIcon : sendIcon);
		stateIndicator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The choice uses the flags captured at bind time: an outdated form that is not
				// uploaded is sent, any other is edited.
				FormListAdapter.startFormInput(
						categoryId,
						itemIndex,
						(outdated && !isSent) ? PoiFormInput.ACTION_SEND_FORM : PoiFormInput.ACTION_EDIT_FORM,
						activity,
						resultListener);
			}
		});
		typeIndicator.setImageBitmap((hasValidation) ? shareIcon : uploadIcon);

		sendStatusText.setText((syncTime != null) ? AppHelper.getStringRes(ResourceIds.last_time_sent) + ": " + AppHelper.formatLocalTimestamp(syncTime) : AppHelper.getStringRes(ResourceIds.not_sent));
	}
}
