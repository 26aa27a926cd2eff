/*
 * Shows one button over the navigation view that opens the data-context management screen through
 * the host activity. A config flag hides the button when online map downloads are not allowed. The
 * Layer methods only track a visibility flag: setVisible changes no view, and drawLayer draws
 * nothing.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;

public class ManageDataContextButtonLayer extends LinearLayout implements Layer {

    NavigationActivity host = null;
    private boolean visible = true;

    public ManageDataContextButtonLayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Requires a NavigationActivity context; any other context makes this cast throw.
        host = (NavigationActivity) context;

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Added with MATCH_PARENT in both directions, so the inflated button layout fills this
        // layer.
        addView(inflater.inflate(Layout.manage_data_context_button, null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        initViews();
        setWillNotDraw(true);
    }

    private void initViews() {
        View addPathButton = findViewById(Id.buttonManageDataContext);

        addPathButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getNavigationView().setManageDataContextScreenVisibility(true);
            }
        });

        // Hide this button if data context downloads are disabled.
        boolean allowOnlineMapsDownload = ConfigRegistry.getConfig("General")
                .getBoolean("allow_online_maps_download", false);
        // The config default is false, so the button is hidden when the key is absent. INVISIBLE
        // keeps its layout space.
        addPathButton.setVisibility(allowOnlineMapsDownload ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void drawLayer(Canvas canvas) {
    }

    @Override
    public boolean setVisible(boolean visible) {
        // Only records the flag; the view's own visibility is not touched.
        this.visible = visible;
        return this.visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

}
