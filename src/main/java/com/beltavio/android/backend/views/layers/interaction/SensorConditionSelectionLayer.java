/*
 * Guides the user through picking a start position and then a heading line on the map, and shows
 * sensor calibration status while doing so. The constructor inflates the button layout and waits
 * on a daemon thread for the database, then initViews wires the cancel, confirm and QR-scan
 * buttons on the UI thread. setPendingPosition and setStartAndHeading start a selection.
 * confirmPosition moves from the start-position stage (headingStart null) to the heading stage,
 * and resetState returns to the beginning. drawLayer runs on every redraw: it draws the crosshair
 * and heading line, and through updateInstructionsFlipper it ties the layer's visibility and the
 * controller's animation to whether pendingPosition is set.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.sensor.BeltavioSensorController;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.Animatable;
import com.beltavio.android.backend.views.GestureListener;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.DrawableResources;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;
import com.google.zxing.client.android.CaptureActivity;

public class SensorConditionSelectionLayer extends LinearLayout implements GestureListener, Layer
{
	private static final String logTag = SensorConditionSelectionLayer.class.getSimpleName();

	// reference to the main activity
	NavigationActivity activity = null;

	// true while this layer is visible
	private boolean visible = true;

	// reference to the main controller for updating the navigation view
	private Animatable controller = null;

	// reference to the crosshair image
	private Bitmap crosshairBitmap = null;

	// image drawn at the end of the heading line
	private Bitmap arrowBitmap;

	// position of the position icon tip if crosshair is shown
	private volatile int[] crosshairScreenPos = null;

	// colors for the layer
	private int redColor = 0;
	/**
	 * transparentColor is loaded in initViews and fills the circle drawn behind the crosshair.
	 */
	private int transparentColor = 0;

	// reference to the paints used
	private Paint headingPaint = null;
	/**
	 * Both paints are created in initViews, so they exist only after the database wait has
	 * returned true.
	 */
	private Paint circlePaint = null;

	// color of the circle drawn around the heading end handle
	private int touchCircleColor = 0xFF00FF00;

	// position in UTM of the current location (or the suggested position when selecting
	// a new position)
	UtmCoordinate savedPosition = null;
	/**
	 * A non-null value means a selection is in progress; updateInstructionsFlipper derives the
	 * layer's visibility and the controller's animating flag from it. It is written only inside
	 * UI-thread runnables.
	 */
	volatile UtmCoordinate pendingPosition = null;

	/**
	 * Map position under the crosshair, refreshed by readCrosshairPosition; confirmPosition takes
	 * it as the new start, and drawHeadingLine uses it as the line end until the heading is
	 * confirmed.
	 */
	private UtmCoordinate startPosition = null;

	// start and end position of the heading line
	UtmCoordinate headingStart = null;
	/**
	 * While headingStart is null, confirm and cancel act on the start position; once it is set
	 * they act on the heading. headingEnd follows the crosshair on every draw until
	 * headingConfirmed is true.
	 */
	UtmCoordinate headingEnd = null;

	// the screen coordinates of the heading line
	private int lineStartX = 0, lineStartY = 0, lineEndX = 0, lineEndY = 0;

	// instructions text
	TextView instructionsText = null;

	// scan QR code button
	FrameLayout scanQrLocationFrame = null;

	//*************************************************************************************************

	public SensorConditionSelectionLayer
	(
		Context context0,
		AttributeSet attributesSet0,
		Animatable controllerArg
	)
	{
		super(context0, attributesSet0);
		// The cast requires the hosting context to be a NavigationActivity, otherwise construction
		// throws ClassCastException.
		this.activity = (NavigationActivity) context0;
		this.controller = controllerArg;

		// create the layout
		String infService0 = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater0 = (LayoutInflater) getContext().getSystemService(infService0);

		// Inflated without a parent and then added, so this LinearLayout becomes the parent of the
		// button layout.
		View view0 = inflater0.inflate(Layout.set_sensor_conditions_buttons, null);
		this.addView(view0);

		// wait for the database in the background, then set up the views on the UI thread
		Runnable r = new Runnable()
		{

			@Override
			public void run() {
				// Blocks only the background thread; if startup does not report ready, initViews
				// is never called and the view fields stay null.
				final boolean ready = DatabaseManager.waitForStartup();
				AppHelper.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// initViews touches views and attaches listeners, so it runs on the UI
						// thread.
						if(ready)
							initViews();

					}
				});

			}
		};
		Thread t = new Thread(r);
		// A daemon thread does not keep the process's VM alive while it waits.
		t.setDaemon(true);
		t.start();

		// The view does no drawing of its own; its content is painted through drawLayer on the
		// canvas passed in by the navigation view.
		this.setWillNotDraw(true);
	}
	
	//*************************************************************************************************

	final void initViews()
	{
		// load the crosshair png from resources
		int crosshairSize = AppHelper.dpToPx(35);
		// 35 dp square; half its width and height centre it on the crosshair point, and its full
		// width sets the tap radius in onSingleTapUp.
		Bitmap crossHairImage = AppHelper.getResourceBitmap(	DrawableResources.crosshair_orange,
																crosshairSize,
																crosshairSize
															);
		this.crosshairBitmap = crossHairImage;

		// load the color resources
		transparentColor = AppHelper.getColorRes(ColorResources.app_color_transparent_primary);
		redColor = AppHelper.getColorRes(ColorResources.red);

		// initialise the paint instances
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAlpha(100);
		circlePaint.setTextSize(10);
		circlePaint.setColor(transparentColor);
		circlePaint.setAntiAlias(true);

		headingPaint = new Paint();
		// An opaque green, 5 px stroke is used only for the heading line.
		headingPaint.setColor(0xFF00FF00);
		headingPaint.setStyle(Paint.Style.STROKE);
		headingPaint.setStrokeWidth(5);
		headingPaint.setAntiAlias(true);

		// get a reference to the status text displayed on the screen
		instructionsFlipper = (ViewFlipper) findViewById(Id.instructionsViewFlipper);

		setPositionButtonFrame = (FrameLayout) findViewById(Id.setCrossHairPositionBtnFrame);

		// X - Cancel
		Button cancel = (Button) findViewById(Id.cancelSetSensorPositionHeadingBtn);
		cancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				logState("Enter Cancel clicked");

				// Recomputed from the tracker, so the branches below depend on whether positioning
				// is running now and not on an earlier confirm.
				headingConfirmed = isSensorReady();
				// Three cases: walking freely only resets; while still choosing a start it resets
				// and also resets sensor access when the tracker is not idle; otherwise the
				// heading stage is handled below.
				if(walkFreely)
				{
					resetState();
				}
				else if(headingStart == null)
				{
					resetState();

					if(!isSensorConnected())
					{
						BELTAVIOSensorAccess.getInstance().reset();
					}
				}
				else
				{
					// While calibration is pending and positioning has not started, the flipper is
					// advanced by two children and the map redrawn, and the heading fields are
					// left as they are.
					if(waitForCalibration && !headingConfirmed)
					{
						instructionsFlipper.showNext();
						instructionsFlipper.showNext();
						activity.getNavigationView().postInvalidate();
					}
					else
					{
						// Restores the position that setPendingPosition saved before the selection
						// began.
						if(savedPosition != null)
							activity.updatePosition(savedPosition, true);

						// Exit path: positioning running ends heading correction; an idle tracker
						// switches to walk-freely mode; in any other state the tracker's restart
						// dialog is shown.
						if(headingConfirmed)
						{
							activity.finishHeadingCorrection();
						}
						else if(isSensorConnected())
						{
							showWalkFreely();
						}
						else
						{
							BELTAVIOSensorAccess.getInstance().getSensorHub().getPositionTracker().showRestartDialog(AppHelper.getStringRes(ResourceIds.positioning_stop));
						}

						// Re-evaluates the instruction text and buttons from the tracker state
						// chosen above.
						updateSetHeadingGui();
					}

					logState("Leave Cancel clicked");

					postInvalidateDelayed(100);

				}
			}
		});

		// Check - Confirm position and heading
		setPositionButton = (Button) this.findViewById(Id.setCrossHairPosition);
		setPositionButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				confirmPosition();
			}
		});

		instructionsText = (TextView) this.findViewById(Id.instructionsText);

		scanQrLocationFrame = (FrameLayout) findViewById(Id.scanQRLocationBtn);

		// QR code button
		Button scanQR = (Button) this.findViewById(Id.locateWithBarcodeBtn);
		scanQR.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AppHelper.getContext(), CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");

				// The request code tells the activity whether the scanned code is meant for the
				// start position or for the heading stage.
				if(headingStart == null)
					activity.startActivityForResult(intent, NavigationActivity.REQUEST_SCAN_START);
				else
					activity.startActivityForResult(intent, NavigationActivity.REQUEST_SCAN_CONDITION);
			}
		});
	}

	//*************************************************************************************************

	final void confirmPosition()
	{
		// Stage one: with no heading start, the crosshair position becomes the user's position.
		// Stage two: the heading line is handed to the activity.
		if(headingStart == null)
		{
			// no heading start set yet: take the position under the crosshair
			// as the new start position
			readCrosshairPosition();

			UtmCoordinate p = startPosition;
			BimControl control = activity.getActiveControl();
			CoordinateTransform t = ApplicationState.getLocalToGlobal();

			// clamp height of p to the floor
			Vector3D store = null;
			// Moves the point onto the floor by converting it to local coordinates, replacing z
			// with the model height at x,y and converting back. Without a control or transform,
			// the crosshair height is kept and store stays null in the log.
			if(control != null && t != null)
			{
				store = t.inverseTransform(p);
				store.z = control.getHeightAt(store.x, store.y);
				p = t.transformPoint(store);
			}

			// Location updates stop before the manual position is pushed, so the new position is
			// set while they are stopped.
			BELTAVIOSensorAccess.getInstance().stopLocationUpdates();

			Log.d(logTag, "Setting new SensorStart Position " + p + " (" + store + ")");
			activity.updatePosition(p, true);

			// Clears the position a later cancel would otherwise restore.
			savedPosition = null;

			// Because resetState nulls pendingPosition, the layer hides on the next
			// updateInstructionsFlipper.
			resetState();
		}
		else
		{
			// headingEnd here is the crosshair position last written by drawHeadingLine.
			instructionsText.setText(AppHelper.getStringRes(ResourceIds.wait_for_calibration_to_be_finished));
			instructionsText.postInvalidate();

			BimControl control = activity.getActiveControl();
			CoordinateTransform t = ApplicationState.getLocalToGlobal();
			Vector3D tmp = null;

			if(control != null && t != null)
			{
				// clamp height of the heading start to the floor
				tmp = t.inverseTransform(headingStart);
				tmp.z = control.getHeightAt(tmp.x, tmp.y);
				// Only the start is clamped to the floor; headingEnd is passed with the height it
				// already has.
				headingStart = t.transformPoint(tmp);
			}

			Log.d(logTag, "Setting new SensorHeading Start: " + headingStart + " (" + tmp + ") End: " + headingEnd);

			activity.updateSensorPositions(headingStart, headingEnd);
			// Sets headingConfirmed, which freezes headingEnd in drawHeadingLine and stops the
			// crosshair from being drawn.
			showHeadingReady();
		}
	}

	//*************************************************************************************************

	public void resetState()
	{
		// Clears all selection fields and flags, puts the crosshair back on the visible centre and
		// shows the buttons again; since pendingPosition becomes null, updateInstructionsFlipper
		// hides the layer and stops the animation.
		AppHelper.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				headingConfirmed = false;
				pendingPosition = null;
				headingStart = null; // reset heading
				headingEnd = null;

				walkFreely = false;
				waitForCalibration = false;

				updateCrosshairPosition(activity.getNavigationView().getVisibleCenterPixel());

				instructionsText.setText("");
				updateInstructionsFlipper();
				scanQrLocationFrame.setVisibility(View.VISIBLE);
				setPositionButtonFrame.setVisibility(View.VISIBLE);
				setPositionButton.setVisibility(View.VISIBLE);

				activity.getNavigationView().postInvalidate();
			}
		});
	}

	//*************************************************************************************************

	public void setPendingPosition(final UtmCoordinate position)
	{
		AppHelper.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// Saved before resetting so that cancel in the heading stage can restore the
				// user's position.
				savedPosition = activity.getLatestPosition();

				// This runs on the UI thread, where runOnUiThread runs resetState's body at once,
				// so its pendingPosition = null comes before the assignment below.
				resetState();

				instructionsText.setText(AppHelper.getStringRes(ResourceIds.set_position));

				// Set after resetState so that the following updateInstructionsFlipper shows the
				// layer.
				pendingPosition = position;

				updateInstructionsFlipper();
				activity.getNavigationView().postInvalidate();
			}
		});
	}

	//*************************************************************************************************

	public void setStartAndHeading(final UtmCoordinate start, final UtmCoordinate end)
	{
		AppHelper.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				resetState();

				instructionsText.setText(AppHelper.getStringRes(ResourceIds.set_heading_direction));

				// Setting both at once shows the layer and skips the start-position stage:
				// drawLayer draws the heading line from start straight away.
				headingStart = pendingPosition = start;

				// Without an end, the map scrolls to a point a quarter of the right-bound distance
				// east and a fifth north of start. For example, a distance of 40 gives easting +10
				// and northing +8, so the line first points north-east.
				double nDistToRight = activity.getNavigationView().getRightBoundInContent();

				UtmCoordinate newCenter =
						end == null
								? new UtmCoordinate(start.getEasting() + nDistToRight / 4.f,
										start.getNorthing() + nDistToRight / 5.f,
										start.getZoneLetter(), start.getZoneNumber())
								: end;

				// The crosshair sits at the visible centre, so after scrolling it lies over
				// newCenter, and the next draw uses that point as the line end.
				activity.getNavigationView().scrollToPosition(newCenter);

				updateInstructionsFlipper();
				activity.getNavigationView().postInvalidate();
			}
		});
	}

	//*************************************************************************************************

	public void updateSetHeadingGui()
	{
		logState("Entering updateSetHeadingGui()");

		// An idle tracker means calibration is over: waiting stops and, unless positioning runs,
		// walk-freely mode is shown. A busy tracker keeps the calibration wait.
		if(BELTAVIOSensorAccess.getInstance().getSensorHub().getPositionTracker().isIdle())
		{
			waitForCalibration = false;

			if(isSensorReady())
			{

			}
			else
			{
				showWalkFreely();
			}
		}
		else
		{
			showWaitingForCalibration();
		}

		// Checked last, so the could-not-connect text overrides whatever the branches above set.
		if(!activity.isPositioningRunning())
		{
			showCouldNotConnect();
		}

		logState("Leaving updateSetHeadingGui()");

		// drawLayer calls this method again while waitForCalibration is true, so this delayed
		// redraw polls the tracker about every 100 ms until calibration ends.
		activity.getNavigationView().postInvalidateDelayed(100);

	}

	/**
	 * Sets the flag that keeps that polling going and hides the scan and confirm buttons.
	 */
	private void showWaitingForCalibration()
	{
		// update the status text
		waitForCalibration = true;

		instructionsText.setText(AppHelper.getStringRes(ResourceIds.wait_for_calibration_to_be_finished));

		scanQrLocationFrame.setVisibility(View.INVISIBLE);
		setPositionButtonFrame.setVisibility(View.INVISIBLE);

	}

	private void showHeadingReady()
	{
		headingConfirmed = true;
		scanQrLocationFrame.setVisibility(View.INVISIBLE);
		setPositionButtonFrame.setVisibility(View.INVISIBLE);
		activity.getNavigationView().postInvalidate();
	}

	/**
	 * Also sets walkFreely, so the crosshair stops being drawn and cancel only resets.
	 */
	private void showCouldNotConnect()
	{
		waitForCalibration = false;
		walkFreely = true;

		instructionsText.setText(AppHelper.getStringRes(ResourceIds.could_not_connect_to_sensor));

		scanQrLocationFrame.setVisibility(View.INVISIBLE);

		setPositionButtonFrame.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clearing headingStart stops the heading line from being drawn and makes cancel and the QR
	 * scan treat the layer as being in the start stage.
	 */
	final void showWalkFreely()
	{
		walkFreely = true;
		headingStart = null;

		instructionsText.setText(AppHelper.getStringRes(ResourceIds.you_can_walk_freely));

		scanQrLocationFrame.setVisibility(View.INVISIBLE);

		setPositionButtonFrame.setVisibility(View.INVISIBLE);
	}

	private void logState(String head)
	{
		Log.d(logTag, head + ": \n" + "finallyWaitForCalibrationFinished=" + waitForCalibration + ",\n"
				+ "headingStartPosition=" + headingStart + ",\n" + "headingEndPosition=" + headingEnd + ",\n"
				+ "instructionsText=" + instructionsText + ",\n" + "walkFreely=" + walkFreely);
	}

	/**
	 * True only when a tracker exists and reports that positioning is running.
	 */
	final boolean isSensorReady()
	{
		BeltavioSensorController controller = BELTAVIOSensorAccess.getInstance().getSensorHub().getPositionTracker();

		return controller != null && controller.isPositioning();
	}

	/**
	 * True only when a tracker exists and reports idle.
	 */
	final boolean isSensorConnected()
	{
		BeltavioSensorController controller = BELTAVIOSensorAccess.getInstance().getSensorHub().getPositionTracker();

		return controller != null && controller.isIdle();
	}

	//**************************************************************************************************
	//**************************************************************************************************
	//Layer interface methods

	boolean headingConfirmed = false;
	/**
	 * Set by the show methods, cleared by resetState, and read by drawLayer to choose what gets
	 * drawn.
	 */
	protected boolean walkFreely = false;
	boolean waitForCalibration = false;

	@Override
	public void drawLayer(final Canvas canvas)
	{
		// Runs first so that visibility follows pendingPosition before anything is drawn.
		updateInstructionsFlipper();
		if(visible)
		{
			if(headingStart != null)
			{
				drawHeadingLine(canvas);
			}

			// The crosshair is shown only while the user is still choosing a point.
			if(!headingConfirmed && !walkFreely)
				drawCrosshair(canvas);

			if(waitForCalibration)
			{
				updateSetHeadingGui();
			}
		}
	}

	private void drawCrosshair
	(
		final Canvas canvas
	)
	{
		// draw the transparent circle and the crosshair bitmap
		readCrosshairPosition();
		// Half sizes centre the bitmap on the crosshair point, and the circle radius is 1.2 times
		// the larger half. For example, a 70 px bitmap gives halves of 35 and a radius of 42.
		int crosshairWidth = crosshairBitmap.getWidth() / 2;
		int crosshairHeight = crosshairBitmap.getHeight() / 2;
		canvas.drawCircle(	this.crosshairScreenPos[0],
							this.crosshairScreenPos[1],
							(int) (Math.max(crosshairWidth, crosshairHeight) * 1.2),
							this.circlePaint
						);
		drawBitmapIfInside(	this.crosshairScreenPos[0] - crosshairWidth,
							this.crosshairScreenPos[1] - crosshairHeight,
							this.crosshairBitmap,
							canvas
						);

	}

	//*************************************************************************************************

	/**	Draws the bitmap only if its top left corner lies inside the canvas,
	* else nothing is drawn
	*/

	private void drawBitmapIfInside
	(
		final int sx,
		final int sy,
		final Bitmap bitmap,
		final Canvas canvas
	)
	{
		if(bitmap != null && canvas != null)
		{
			if(sx >= 0 && sx <= canvas.getWidth() && sy >= 0 && sy <= canvas.getHeight())
			{
				canvas.drawBitmap(bitmap, sx, sy, null);
			}
		}
	}

	//*************************************************************************************************

	private void drawHeadingLine(final Canvas canvas0)
	{
		// draw the heading line from the heading start position to its end position

		// heading confirmed?
		if(!headingConfirmed)
		{
			// no: the line ends at the position under the crosshair
			headingEnd = startPosition;
		}
		else if(isSensorReady())
		{
			// Once confirmed and positioning is running, every draw resets this text and schedules
			// another redraw 100 ms later.
			instructionsText.setText(AppHelper.getStringRes(ResourceIds.walk_parallel_to_line));
			activity.getNavigationView().postInvalidateDelayed(100);
		}

		int[] p = activity.getNavigationView().positionToScreen(headingStart);
		lineStartX = p[0];
		lineStartY = p[1];

		p = activity.getNavigationView().positionToScreen(headingEnd);
		lineEndX = p[0];
		lineEndY = p[1];

		// draw the heading line from heading start position to the heading end position,
		// shortened at the end by a fixed offset
		float diffX = lineEndX - lineStartX;
		float diffY = lineEndY - lineStartY;
		// The end is pulled back 24 px along the line direction. For example, start (0,0) and end
		// (100,0) give length 100, so the line stops at x = 100 - 100*24/100 = 76.
		double length = Math.sqrt(diffX * diffX + diffY * diffY);

		canvas0.drawLine(	lineStartX,
							lineStartY,
							lineEndX - diffX * 24.0f / (float) length,
							lineEndY - diffY * 24.0f / (float) length,
							this.headingPaint);
	}

	private void drawHeadingHandle(final Canvas canvas0)
	{
		// draw the heading handle at the end position and the guide lines
		// from the start position to it

		circlePaint.setAntiAlias(true);

		// Nothing is drawn until both ends exist; the line pixels used below are the ones cached
		// by the last drawHeadingLine.
		if(headingStart == null || headingEnd == null)
			return;


		circlePaint.setAntiAlias(true);

		circlePaint.setColor(Color.BLACK);
		circlePaint.setStyle(Paint.Style.STROKE);
		canvas0.drawCircle(lineEndX, lineEndY, 45, circlePaint); // stroke to make visible on bright backgrounds

		circlePaint.setColor(touchCircleColor);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAlpha(100);
		canvas0.drawCircle(lineEndX, lineEndY, 45, circlePaint);
		circlePaint.setStrokeWidth(1);
		// (ey-sy, sx-ex) is the line direction turned by 90 degrees. For example, start (0,100)
		// and end (0,0) give (-100, 0), scaled below to (-45, 0).
		float xDiff = -1 * (lineStartY - lineEndY);
		float yDiff = lineStartX - lineEndX;

		float length = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);

		// Scaling to 45 px makes the side lines touch the edge of the 45 px handle circle.
		xDiff = xDiff * 45 / length;
		yDiff = yDiff * 45 / length;

		// points offset perpendicular to the heading line on both sides
		float degree90lineStartX = lineStartX + xDiff;
		float degree90lineStartY = lineStartY + yDiff;

		float degree270lineStartX = lineStartX - xDiff;
		float degree270lineStartY = lineStartY - yDiff;

		float degree90lineEndX = lineEndX + xDiff;
		float degree90lineEndY = lineEndY + yDiff;

		float degree270lineEndX = lineEndX - xDiff;
		float degree270lineEndY = lineEndY - yDiff;

		// Two lines parallel to the heading and one cap across the start form a corridor 90 px
		// wide, the diameter of the handle circle.
		canvas0.drawLine(degree270lineStartX, degree270lineStartY, degree270lineEndX, degree270lineEndY, circlePaint);
		canvas0.drawLine(degree90lineStartX, degree90lineStartY, degree90lineEndX, degree90lineEndY, circlePaint);
		canvas0.drawLine(degree270lineStartX, degree270lineStartY, degree90lineStartX, degree90lineStartY, circlePaint);


		canvas0.drawBitmap(arrowBitmap, lineEndX - arrowBitmap.getWidth() / 2, lineEndY - arrowBitmap.getHeight() / 2, null);
	}

	//**************************************************************************************************

	public void setTouchCircleColor(final boolean yellow)
	{
		// Picks opaque yellow or opaque green for the handle fill drawn in drawHeadingHandle.
		if(yellow)
		{
			touchCircleColor = 0xFFFFFF00;
		}
		else
		{
			touchCircleColor = 0xFF00FF00;
		}
	}

	//**************************************************************************************************
	//**************************************************************************************************
	//Layer interface methods

	@Override
	public boolean setVisible
	(
		final boolean visible0
	)
	{
		// Only a change toggles the Android visibility and updates the navigation view's layer
		// group; the flag is stored either way.
		if(this.visible != visible0)
		{
			this.setVisibility(visible0 == true? View.VISIBLE : View.INVISIBLE);

			BELTAVIONavigationViewController navView = this.activity.getNavigationView();
			if(navView != null)
			{
				if(visible0 == true)
				{
					navView.getLayerOfGroup(BELTAVIONavigationViewController.BaseLayer.SENSOR_CONDITION_SELECTION_LAYER);
				}
				else
				{
					navView.pushLayerGroup(BELTAVIONavigationViewController.BaseLayer.SENSOR_CONDITION_SELECTION_LAYER);
				}
			}
		}

		this.visible = visible0;
		return visible0;
	}

	//*************************************************************************************************

	@Override
	public boolean isVisible
	(
	)
	{
		return this.visible;
	}

	//*************************************************************************************************

	// views of the instructions area
	ViewFlipper instructionsFlipper = null;
	/**
	 * Found in initViews; resetState and the show methods toggle their visibility.
	 */
	View setPositionButtonFrame = null;
	Button setPositionButton = null;

//**************************************************************************
//**************************************************************************
// OnGestureListener methods

	@Override
	public void onSingleTapDown
	(
		final Vector2D point
	)
	{}

	@Override
	public void onSingleTapUp
	(
		final Vector2D p
	)
	{
		// if a new position is being set and the heading is not confirmed yet...
		if(!headingConfirmed)
		{
			readCrosshairPosition();
			UtmCoordinate pos = activity.getNavigationView().pointToPosition(p);

			// Compares the tap distance, in content units, with one crosshair width. For example,
			// if the crosshair width converts to 1.4, a tap 0.9 away confirms and a tap 2.0 away
			// recentres the map.
			boolean requestConfirmation = pos.distanceTo(this.startPosition)
					>
					activity.getNavigationView().pixelsToContent(crosshairBitmap.getWidth());

			// a tap on the crosshair confirms the position, a tap outside of it
			// scrolls the map to the tapped position
			if(!requestConfirmation)
			{
				confirmPosition();
			}
			else
			{
				activity.getNavigationView().centerOnPosition(pos);
			}

			activity.refreshDisplay();
		}
	}

	/** there is no specific reaction to a double tap event
	*/
	@Override
	public void onDoubleTap
	(
		final Vector2D point
	)
	{}

	@Override
	public void onLongTap
	(
		final Vector2D point
	)
	{}

	@Override
	public void onTouchBegin
	(
		final Vector2D point
	)
	{}

	@Override
	public void onTouchEnd
	(
		final Vector2D point
	)
	{
	}


	//*************************************************************************************************

	/**	Stores the given pixel position of the crosshair and refreshes the display
	*/

	private void updateCrosshairPosition(final int[] position)
	{
		// Keeps the array as given; readCrosshairPosition replaces it on the next read.
		this.crosshairScreenPos = position;

		activity.refreshDisplay();
	}

	/**	Reads the pixel position of the crosshair (the visible center) and the map
	* position below it
	*/

	private void readCrosshairPosition()
	{
		// Called on every crosshair draw, by confirm and by taps, so startPosition stays under the
		// visible centre while the map scrolls.
		crosshairScreenPos = activity.getNavigationView().getVisibleCenterPixel();
		startPosition = activity.getNavigationView().screenToPosition(crosshairScreenPos[0], crosshairScreenPos[1]);
	}

	//**************************************************************************************************

	final void updateInstructionsFlipper()
	{
		boolean visible = pendingPosition != null;

		// Child 0 is shown with nothing pending and another child during a selection; showNext
		// runs only when the displayed child disagrees. For example, with a pending position set
		// and child 0 shown, it moves on to the next child.
		if(instructionsFlipper != null && !visible && instructionsFlipper.getDisplayedChild() != 0)
		{
			instructionsFlipper.showNext();
		}
		else if(instructionsFlipper != null && visible && instructionsFlipper.getDisplayedChild() == 0)
		{
			instructionsFlipper.showNext();
		}

		// drawLayer calls this on every frame, so the animation and visibility are asserted again
		// each time.
		this.controller.setAnimating(visible);
		this.setVisible(visible);
	}
}
