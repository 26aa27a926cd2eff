/*
 * A full-size overlay that inflates the app progress layout into itself and fills in its loading
 * message from a string resource when it is built. Callers swap the progress icon and caption
 * through setProgressDescription. Visibility is held in its own flag, and setVisible keeps the
 * view's visibility in step with that flag.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;

/**
 * Layer showing a progress icon with a description and a loading message.
 */
public class AppProgressLayout extends RelativeLayout implements Layer {

    private static final String simpleClassName = AppProgressLayout.class.getSimpleName();

    protected LbsActivity activity = null;
    private boolean visible = true;

    private ImageView progressIcon = null;
    private TextView progressText = null;

    /**
     * The context must be an LbsActivity, because it is cast without a check. The inflated layout
     * becomes this view's only child, so initViews has to run after addView to find the child ids.
     */
    public AppProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (LbsActivity) context;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        addView(inflater.inflate(Layouts.app_progress, null));

        initViews();

        // Turns on onDraw for this layout, since a ViewGroup skips drawing itself by default.
        this.setWillNotDraw(false);
    }

    private void initViews() {
        progressIcon = (ImageView) findViewById(ViewIds.customProgressIcon);
        progressText = (TextView) findViewById(ViewIds.customProgressText);

        final String loadingMsg = AppHelper.getStringRes(ResourceIds.please_wait_loading_content);
        final TextView loadingMessage = (TextView) findViewById(ViewIds.loadingMessage);
        loadingMessage.setText(loadingMsg);
    }

    @Override
    public void drawLayer(Canvas canvas) {
    }

    @Override
    public boolean setVisible(boolean visible) {
        // Compares against the stored flag rather than the view's actual state. Hidden uses GONE,
        // so the layer also gives up its layout space. The requested value is returned unchanged.
        if (isVisible() != visible) {
            this.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        this.visible = visible;
        return visible;
    }

    public void setProgressDescription(final Bitmap b, final String text) {

        progressIcon.setImageBitmap(b);
        progressText.setText(text);

    }

    @Override
    public boolean isVisible() {
        return visible;
    }

}
