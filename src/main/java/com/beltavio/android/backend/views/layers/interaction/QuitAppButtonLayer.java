/*
 * Provides a full-size quit button over the map, and a tap is forwarded to the activity's
 * back-press handling rather than ending the app directly. The layer draws nothing itself.
 * setVisible only stores the flag read by isVisible and does not change view visibility.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;

public class QuitAppButtonLayer extends LinearLayout implements Layer
{
    NavigationActivity activity = null;
    private boolean active = true;

    public QuitAppButtonLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Requires a NavigationActivity context, which the click handler uses.
        activity = (NavigationActivity) context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(Layout.quit_app_button, null);
        // The inflated layout fills this layer in both directions.
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setupButton();

        setWillNotDraw(true);
    }

    private void setupButton()
    {
    	View quitAppButton = findViewById(Id.buttonQuitApp);
    	quitAppButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Goes through onBackPressed, so the activity's back handling decides whether the
				// app quits.
				activity.onBackPressed();
			}
		});
    }

    @Override
    public void drawLayer(Canvas canvas)
    {
        /// nothing to do here
    }

    @Override
    public boolean setVisible(boolean visible)
    {
        active = visible;
        return active;
    }

    @Override
    public boolean isVisible()
    {
        return active;
    }
}
