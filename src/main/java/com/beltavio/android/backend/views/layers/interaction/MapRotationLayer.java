/*
 * Lets the user rotate the map content from an inflated panel with a seek bar, a degree label,
 * step buttons and a cancel button. Seek bar progress is kept in tenths of a degree, and each
 * change is pushed to the activity's navigation view as a content rotation. The panel is shown or
 * hidden by toggling, which also switches the shared view controller's animating flag. Each
 * showing re-runs the control setup, so the bar restarts from the current screen's default
 * rotation.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.Animatable;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.ViewTransformationController;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;

public class MapRotationLayer extends LinearLayout implements Layer
{
    NavigationActivity activity = null;
    private Animatable viewController = null;
    private Paint  paint = null;
    private boolean active = true;
    /**
     * Progress units per degree; with 10 the bar runs from 0 to 3600, so progress 455 stands for
     * 45.5 degrees.
     */
    private final int scale = 10;

    public MapRotationLayer(Context context, AttributeSet attrs, Animatable viewController)
	{
		super(context, attrs);
        // The hosting context must be a NavigationActivity, or this cast fails.
        activity = (NavigationActivity) context;
        this.viewController = viewController;

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(Layout.set_rotation_buttons, null);
        addView(view);

		// initialize drawing resources
		paint = new Paint();
		paint.setColor(AppHelper.getColorRes(ColorResources.app_color_primary));
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setTextSize(10);

        initControls();
		// Only the inflated child controls render; this view skips its own onDraw.
		setWillNotDraw(true);
	}

    private void initControls()
    {
        View cancelButton = findViewById(Id.cancelSetRotationBtn);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity handles the reset first, then refreshRotation toggles the panel,
                // which hides it while active is true.
                activity.cancelRotation();
                refreshRotation();
            }
        });

        final TextView view = (TextView) findViewById(Id.textSetDegree);
        final SeekBar seekBar = (SeekBar) findViewById(Id.seekBarRotation);
        seekBar.incrementProgressBy(1);
        seekBar.setMax(360 * scale);

        BELTAVIONavigationViewController navigationView = activity.getNavigationView();
        Screen currentScreen = activity.getCurrentScreen();
        // Without a navigation view or a screen, the bar keeps its current progress; a screen
        // without properties starts at 0 degrees. On repeat calls from setVisible, the listener
        // set on the previous call is still attached, so this setProgress also applies the
        // rotation if the value changed.
        if (navigationView != null && currentScreen != null)
        {
            ScreenProperties properties = currentScreen.getProperties();
            double degree = properties != null ? properties.getDefaultRotation() : 0;
            seekBar.setProgress((int) (degree*scale));
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Converts back to degrees, e.g. progress 901 gives 90.1.
                float rotation = (1.0f * progress) / scale;
                ViewTransformationController navController = activity.getNavigationView();
                if (navController != null)
                {
                    navController.setContentRotation(rotation);
                    view.setText(rotation + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Requests one more redraw once dragging ends.
                activity.getNavigationView().postInvalidate();
            }
        });

        View decrementBtn = findViewById(Id.decreaseRotationBtn);
        decrementBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each press steps one progress unit, i.e. 0.1 degree. SeekBar clamps the result
                // to 0..max, and the change listener applies it.
                seekBar.setProgress(seekBar.getProgress() - 1);
            }
        });

        View incrementBtn = findViewById(Id.increaseRotationBtn);
       incrementBtn.setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {
               seekBar.setProgress(seekBar.getProgress() + 1);
           }
       });
    }

	public void refreshRotation()
	{
		toggleVisibility();
		activity.getNavigationView().postInvalidate();
	}

	public void redrawRotation()
	{
		toggleVisibility();
		activity.getNavigationView().postInvalidate();
	}

	@Override
	public void drawLayer(Canvas canvas) {
		/// nothing to do here
	}

	private void toggleVisibility()
	{
		// Flips the current state: when active, the layer hides and animation is switched off;
		// otherwise it is shown with animation on.
		boolean doShow = !active;
		viewController.setAnimating(doShow);
		setVisible(doShow);
	}

	@Override
	public boolean setVisible(boolean visible)
	{
		if (visible) {
			this.setVisibility(View.VISIBLE);
			// Re-reads the default rotation and reattaches all listeners each time the layer is
			// shown.
			initControls();
		} else {
			this.setVisibility(View.GONE);
		}
		active = visible;
		return active;
	}

	@Override
	public boolean isVisible()
	{
		return active;
	}
}
