/*
 * Shows one toggle, inside a tappable frame, that adds a POI to or removes it from the activity's
 * "my list", and keeps that toggle in step with the activity's list. The constructor inflates the
 * layout and reads a config flag that decides whether the frame is wired up at all. setPoi pins a
 * POI; drawLayer otherwise falls back to the activity's current POI. Both recompute visibility
 * from the POI and the activity. The fields poi (pinned) and currentPoi (last synced, used by the
 * click handler) are shared between these paths.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

public class PoiButtonAddToMyList extends LinearLayout implements Layer {

    /**
     * The constructor casts the context, so this view can only be created with an LbsActivity as
     * context; any other context throws ClassCastException.
     */
    LbsActivity activity = null;
    /**
     * This is the Layer flag. It is tracked apart from the Android visibility, which setPoi and
     * drawLayer also change on their own.
     */
    private boolean layerVisible = true;

    /**
     * This is the POI last synced to the toggle, and the one the frame's click handler adds or
     * removes.
     */
    ObjectOfInterest currentPoi = null;
    /**
     * This is the POI pinned by setPoi. While it is null, drawLayer follows the activity's current
     * POI instead.
     */
    private ObjectOfInterest poi = null;
    private boolean myListAllowed = false;
    ToggleButton myListButton = null;
    private View myListFrame = null;


    /**
     * Creates a new instance of this view. Views of this class may be created via a XML file.
     *
     * @param context The associated context.
     * @param attrs The attributes specified in the XML file.
     */
    public PoiButtonAddToMyList(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (LbsActivity) context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(Layouts.poi_button_add_to_my_list, null));
        initViews();
        // The view paints nothing itself; its state is refreshed through drawLayer, which the
        // layer mechanism calls.
        setWillNotDraw(true);
    }


    private void initViews() {

        Boolean enabled = ConfigRegistry.getConfig("General").getBoolean("allow_default_watchlist", true);
        // getBoolean yields a Boolean, so a null result counts as not allowed.
        myListAllowed = enabled != null && enabled;

        myListFrame = findViewById(ViewIds.poiActionMyListFrame);

        myListButton = (ToggleButton) findViewById(ViewIds.poiActionMyListBtn);

        if (myListAllowed) {
            myListFrame.setClickable(true);
            myListFrame.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The toggle flips first and the new state picks the call: a checked button
                    // that is tapped becomes unchecked, so removeFromMyList runs.
                    myListButton.setChecked(!myListButton.isChecked());
                    if(!myListButton.isChecked()){
                        activity.removeFromMyList(currentPoi);
                    }else{
                        activity.addToMyList(currentPoi);
                    }
                }
            });

            myListButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This also fires for setChecked calls made from drawLayer, so every sync
                    // triggers one more layer update.
                    activity.resetOverlays().postLayerUpdate();
                }
            });

            myListFrame.setVisibility(View.VISIBLE);
        } else {
            myListFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the POI this view acts on.
     * If a new POI is set, the view will automatically call
     * {@link #postInvalidate()} on itself, to enforce a redraw.
     *
     * @param poi The POI to be used.
     * @return True if the set data has been changed; false otherwise.
     */
    public boolean setPoi(ObjectOfInterest poi) {
        boolean change = false;
        // Setting an equal POI again returns false and skips the redraw. While no POI is pinned,
        // any call counts as a change.
        if (this.poi == null || !this.poi.equals(poi)) {
            this.poi = poi;
            currentPoi = this.poi;

            if (currentPoi != null) {

                ElementAction a= currentPoi.getShortClickAction();
                boolean pdfEnabled = activity.isPdfEnabled(a);

                boolean hidden = poi.isHidden();

                boolean snappedToStreet = currentPoi.isSnappedToStreet();
                // The toggle area is shown only when isPdfEnabled is false for the short-click
                // action and the POI is neither hidden nor snapped to a street.
                if(!pdfEnabled && !hidden && !snappedToStreet){
                    this.setVisibility(VISIBLE);
                    myListFrame.setVisibility(myListAllowed && !activity.isListLocked(currentPoi) && !activity.isInfoShown(currentPoi)? VISIBLE:GONE);
                }else{
                    // Here the view uses GONE, while drawLayer uses INVISIBLE for the same case.
                    this.setVisibility(GONE);
                }

            }
            postInvalidate();
            change = true;
        }
        return change;
    }

    @Override
    public void drawLayer(Canvas canvas) {
        ObjectOfInterest poi = null;
        if (this.poi != null) {
            poi = this.poi;
        } else {
            poi = activity.getCurrentPoi();
        }
        boolean bookmarked = activity.isInMyList(poi);
        // The block resyncs when the POI changed or the list membership changed elsewhere. For
        // example, if the POI was added from another screen, bookmarked is true while the toggle
        // is false. setChecked(true) then fires the listener, which posts another update, and on
        // that pass both values match.
        if (currentPoi == null || !currentPoi.equals(poi) || bookmarked != myListButton.isChecked()) {
            currentPoi = poi;
            ElementAction a = currentPoi.getShortClickAction();
            boolean pdfEnabled = activity.isPdfEnabled(a);

            boolean hidden = currentPoi.isHidden();

            boolean snappedToStreet = currentPoi.isSnappedToStreet();
            if(!pdfEnabled && !hidden && !snappedToStreet){
                this.setVisibility(VISIBLE);
                myListFrame.setVisibility(myListAllowed && !activity.isListLocked(currentPoi) && !activity.isInfoShown(currentPoi)? VISIBLE:GONE);
                myListButton.setChecked(activity.isInMyList(poi));
            }else{
                this.setVisibility(INVISIBLE);
            }
        }
    }


    @Override
    public boolean setVisible(boolean visible) {
        setVisibility(visible?VISIBLE:GONE);
        // The assignment's value, the new flag, is what the method returns.
        return layerVisible = visible;
    }

    @Override
    public boolean isVisible() {
        return layerVisible;
    }
}
