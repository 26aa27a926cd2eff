/*
 * Shows an osmdroid map in which the user can search an address, jump to the device location, pick
 * a tile source and save the visible map as a georeferenced PNG. The search handler geocodes the
 * typed text, and centerOnLocation reverse-geocodes the last known position into the same search
 * field. A corner capture run starts in the bigPic handler, which zooms to ZOOM_MAX_TILE and
 * pushes the geo positions of the four view corners onto tileCorners. Each moveToNextTile call
 * then pops one corner, centers on it and marks its checkbox red, and each bigPicSave click writes
 * that view to a file until the stack is empty and showSaveState restores the saved zoom and
 * center. downloadMap writes the watermarked view into the configured directory, stores it as a
 * Picture with its bottom-left and top-right coordinates, and finishes with the name as result.
 */
package com.beltavio.android.maps.osm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureFile;
import at.ixdavan.bauinf.db.WorldFile;
import at.ixdavan.bauinf.io.FileUtils;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.maps.GeocodeTask;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.views.MapView;

/**
 * Implements LocationListener so that centerOnLocation can register this activity for location
 * updates and onPause can remove it again.
 */
public class OSMActivity extends Activity implements LocationListener {

	/**
	 * Intent extra key: returnResult stores the saved picture name under it, or null when the back
	 * button is used.
	 */
	public static final String LOADED_PIC_RESULT = "loadedOSMPicResult";
	private static final String DOWNLOAD_MAP_LABEL = "Download Map";
	
	/**
	 * Zoom used while capturing corner tiles and while updateOverlay measures the spans handed to
	 * the selection overlay.
	 */
	private static final int ZOOM_MAX_TILE = 22;
	private static final int ZOOM_DEFAULT = 18;

	
	private static final String TAG = OSMActivity.class.getSimpleName();
	
	/*Represents the OSM Map*/
	MapView mapView;
	/**
	 * Cached in onCreate; only showSaveState uses it, while other methods call
	 * mapView.getController() directly.
	 */
	private IMapController mapController;

	private LocationManager locationManager;
	
	/*Optimum criteria of desired location found by the Android API. Used for centering the user on his/her location*/
	private Criteria criteria;
	
	/*String that represents the best provider currently available for localisation e.g. WiFi and Network*/
	private String bestProvider;
	
	/*Location object that represents the last known location of the user*/ 
	private Location lastLocation;	
	
	/*Equivalent of latitudeSpan and longitudeSpan in the MapView class. These represent the width and height of the map display in terms of
	 * latitude and longitude coordinates.*/
	private int latitudeSpan;
	/**
	 * Read from the MapView in onCreate, then replaced in updateOverlay by the spans measured at
	 * ZOOM_MAX_TILE.
	 */
	private int longitudeSpan;
	
	/*The user input for searching for places. Contains the address of a location as a String*/
	EditText searchField; 
	
	/*A point on the map represented by latitude and longitude coordinates*/
	GeoPoint searchLocation;
	
	/*The red checkbox in the corner of the page indicating whether the corner has been saved */
	CheckBox currentCornerBox;
	

	
	/*Download Activity*/
	private TextView headlineText;
	private Button screenshotButton, saveButton, clearSearchButton, searchButton, centerButton, switchViewButton, rectButton;
	Button bigPicButton, bigPicSaveButton, cancelDownloadButton;
	private CheckBox leftTopCheckbox, leftBotCheckbox, rightTopCheckbox, rightBotCheckbox;
	/**
	 * Filled by initCheckboxes in the order top-left, top-right, bottom-left, bottom-right; the
	 * visibility and background helpers iterate it.
	 */
	List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	/*Current height of the mapView display in pixels*/
	int viewHeight;
	
	/*Current width of the mapView display in pixels*/
	int viewWidth;

	
	/*Latitude and longitude coordinate variables of the four corners of the map display*/
	private GeoPoint topLeftCorner;
	/**
	 * The four corner fields are set by moveToNextTile from the view's corner pixels once the map
	 * is centered on the popped corner.
	 */
	private GeoPoint topRightCorner;
	private GeoPoint bottomLeftCorner;
	private GeoPoint bottomRightCorner;
	
	/*Overlay marking the selected map section; null while rectMode is off*/
	
	MapSelectionOverlay selectionOverlay;

	/*Stack used to hold the four corner locations in the GeoPoint form while the GeoImage is being saved*/
	Stack<GeoPoint> tileCorners;

	/*Four point variables that represent the top left, top right, bottom left, and bottom right corners pixel coordinates of the mapview*/
	Point topLeftPixel, topRightPixel, bottomLeftPixel, bottomRightPixel;

	Geocoder geocoder;
	
	/**
	 * Toggled by rectButton; the capture and cancel handlers also flip it briefly so that
	 * updateOverlay removes and rebuilds the overlay.
	 */
	boolean rectMode = false;
	private boolean overlayEnabled = true;
	
		
	int bitmapWidth = 0;
	/**
	 * Hold the size of the most recent corner tile bitmap, written by the bigPicSave handler.
	 */
	int bitmapHeight = 0;
	
	/*Name prefixes*/
	final String filePrefix =  new String("OSM");
	private final String screenshotPrefix = new String("OSMScreenshot");
	
	/*Variables used for returning to the correct zoom level and center coordinates once the geoImage has been saved*/
	int savedZoom = 15;
	/**
	 * Captured at the start of a capture run; showSaveState restores both, while cancel restores
	 * only the zoom.
	 */
	GeoPoint savedCenter = null;
	
	/*Dialog id of the tile provider selection*/
	private final int mode=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layout.osm_map_view_layout);
		mapView = (MapView) findViewById(Id.mapview);
		// The map starts non-clickable; the cancel handler is what sets it clickable.
		mapView.setClickable(false);
		mapController = mapView.getController();
		mapView.setMultiTouchControls(true);
		mapView.setTileSource(TileSourceFactory.MAPQUESTOSM);

		// Geocoder initialization
		geocoder = new Geocoder(this,Locale.getDefault()); 
		
		// headline initialization
		searchField = (EditText) findViewById(Id.searchText);
		headlineText = (TextView) findViewById(Id.mapsHeadline);
		headlineText.setTextColor(Color.GREEN);
		headlineText.setVisibility(View.INVISIBLE);
		
		// Location manager initialization
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		// initialize buttons and Stack
		tileCorners = new Stack<GeoPoint>();
		bindButtons();
		initCheckboxes();
		
		// Must run after initCheckboxes, since hiding iterates the checkBoxes list that call
		// fills.
		hideCheckboxes();
		bigPicSaveButton.setVisibility(View.INVISIBLE);
		saveButton.setVisibility(View.INVISIBLE);
		cancelDownloadButton.setVisibility(View.INVISIBLE);
		mapView.getController().setZoom(ZOOM_DEFAULT);
		longitudeSpan = mapView.getLongitudeSpan();
		// Read before the first updateOverlay call, which later overwrites both values.
		latitudeSpan = mapView.getLatitudeSpan();

	}

	/**
	 * Only clears the checked state; backgrounds change when updateCheckboxBackgrounds next runs.
	 */
	final void resetCheckboxes() {
		leftTopCheckbox.setChecked(false);
		rightTopCheckbox.setChecked(false);
		leftBotCheckbox.setChecked(false);
		rightBotCheckbox.setChecked(false);
		
	}

	/**
	 * Checked boxes turn green and unchecked ones get the default background of a freshly built
	 * CheckBox, so a box painted red earlier loses that color unless it was checked.
	 */
	private void updateCheckboxBackgrounds() {
		Drawable checkBoxDefaultBackground = new CheckBox(this).getBackground();
		for (CheckBox box : checkBoxes)
			if (box.isChecked())
				box.setBackgroundColor(Color.GREEN);
			else
				box.setBackgroundDrawable(checkBoxDefaultBackground);
	}

	/**
	 * Each box is disabled so the user cannot toggle it; only the capture code sets its checked
	 * state.
	 */
	private void initCheckboxes() {
		leftTopCheckbox = (CheckBox) findViewById(Id.leftTopCheckbox);
		checkBoxes.add(leftTopCheckbox);
		leftTopCheckbox.setEnabled(false);

		rightTopCheckbox = (CheckBox) findViewById(Id.rightTopCheckbox);
		checkBoxes.add(rightTopCheckbox);
		rightTopCheckbox.setEnabled(false);

		leftBotCheckbox = (CheckBox) findViewById(Id.leftBotCheckbox);
		checkBoxes.add(leftBotCheckbox);
		leftBotCheckbox.setEnabled(false);

		rightBotCheckbox = (CheckBox) findViewById(Id.rightBotCheckbox);
		checkBoxes.add(rightBotCheckbox);
		rightBotCheckbox.setEnabled(false);

	}

	final void hideCheckboxes() {
		setCheckboxVisibility(View.INVISIBLE);
	}

	private void setCheckboxVisibility(int visibility) {
		for (CheckBox box : checkBoxes)
			box.setVisibility(visibility);
	}

	final void showCheckboxes() {
		setCheckboxVisibility(View.VISIBLE);
		if (selectionOverlay != null) {
			selectionOverlay.setShowQuadrants(true);
			mapView.invalidate();
		}
	}

	/*Initialize each button's click handler*/
	private void bindButtons()
	{
		cancelDownloadButton = (Button)findViewById(Id.cancelDownloadButton);
		cancelDownloadButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// An empty stack makes the next bigPic click start a new run and recapture the
				// corners.
				tileCorners.clear();
				mapView.getController().setZoom(savedZoom);
				// Switching off and on again clears all overlays and adds a new selection overlay
				// built from spans measured for the current view.
				if (rectMode)
				{
					rectMode = false;
					updateOverlay();						
					rectMode = true;
					updateOverlay();
				}
				if (selectionOverlay != null) {
					selectionOverlay.setShowQuadrants(null);
					mapView.invalidate();
				}
				showControls();
				cancelDownloadButton.setVisibility(View.INVISIBLE);
				bigPicSaveButton.setVisibility(View.INVISIBLE);
				bigPicButton.setText(DOWNLOAD_MAP_LABEL);
				hideSaveControls();
				resetCheckboxes();
				hideCheckboxes();
				// Restores panning, which the bigPic handler turns off for the whole run.
				mapView.setClickable(true);
			}
		});
		
		screenshotButton = (Button)findViewById(Id.screenshotButton);
		screenshotButton.setOnClickListener(new ScreenshotButtonListener(this));

		saveButton = (Button)findViewById(Id.saveButton);
		saveButton.setOnClickListener(new SaveButtonListener(this));

		clearSearchButton = (Button)findViewById(Id.buttonClearLocationSearch);
		clearSearchButton.setOnClickListener(new ClearSearchListener(this));


		searchButton = (Button)findViewById(Id.searchButton);

		searchButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {

				// Starting with an empty list means a lookup that finds nothing ends in the "not
				// found" dialog.
				List<Address> locations= new ArrayList<Address>();
				try{
					// Asks for up to five matches, but only the first one is used below.
					locations = geocoder.getFromLocationName(searchField.getText().toString(), 5);
				}catch(IOException e){
                   //wenn die Geokoordinaten des eingegebenen Strings nicht gefunden werden konnen
					//versuch der Anfrage uber einen separaten Geocoding Thread
					GeocodeTask geocodeTask = new GeocodeTask(searchField.getText().toString(), locations);
					geocodeTask.execute();
					synchronized (geocodeTask) {
						try {
							// The loop re-checks isDone after every wake-up, so the click handler
							// only continues once the task is done.
							while (!geocodeTask.isDone()) {
								geocodeTask.wait();
							}
						} catch (InterruptedException ex) {
							e.printStackTrace();
						}
					}
				}

				if (locations.size() > 0)
				{
				   /*fur den Fall, dass eine Liste zuruckgegeben wird, wird die beste
					 * Ubereinstimmung gewahlt--> bei gleicher Ubereinstimmung mit mehreren Elementen 
					 * in der Liste gehort das erstgenannte der Liste zum nachsten
					 */
				    double lat = (locations.get(0).getLatitude());
				    double lng = (locations.get(0).getLongitude());
				    // Degrees become integer microdegrees, e.g. latitude 48.2082 gives 48208200.
				    searchLocation = new GeoPoint((int) (lat*1E6), (int)(lng*1E6));
				    mapView.getController().animateTo(searchLocation);
				    // Replaces the typed query with the address lines of the match, joined by
				    // formatAddress.
				    searchField.setText(formatAddress(locations.get(0)));
				    mapView.invalidate();
				}
				else
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(OSMActivity.this);
					adb.setTitle(AppHelper.getStringRes(ResourceIds.osm_search_dialog_title));
					adb.setMessage(AppHelper.getStringRes(ResourceIds.search_dialog_message));
					adb.setPositiveButton(AppHelper.getStringRes(ResourceIds.search_dialog_close_text), null);
					adb.show();
				}
			}
			
			
		});

		centerButton = (Button)findViewById(Id.centerButton);

		centerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				centerOnLocation();
			}
		});

		switchViewButton = (Button)findViewById(Id.switchViewButton);

		switchViewButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//Open alert dialog to choose between different modes of displaying the view
				showDialog(mode);				
			}
		});

		bigPicButton = (Button)findViewById(Id.bigPicButton);
		bigPicButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mapView.setClickable(false); // Do not scroll around while downloading, this saves the boundaries
				bigPicButton.setText(AppHelper.getStringRes(ResourceIds.go_to_next_tile));
				
				// Only the first click of a run records the return zoom and center and computes
				// the corners; later clicks just advance to the next tile.
				if(tileCorners.empty()){
					savedZoom = mapView.getZoomLevel();
					savedCenter = (GeoPoint) mapView.getMapCenter();
					if (selectionOverlay != null) {
						selectionOverlay.setShowQuadrants(true);
						mapView.invalidate();
					}
					mapView.getController().setZoom(ZOOM_MAX_TILE);
					bigPicSaveButton.setVisibility(View.VISIBLE);
					cancelDownloadButton.setVisibility(View.VISIBLE);					

					viewHeight = mapView.getHeight();
					viewWidth = mapView.getWidth();

					// Pixel corners of the whole view, converted through the projection after the
					// zoom has been set to ZOOM_MAX_TILE.
					topLeftPixel = new Point(0,0);
					topRightPixel = new Point(viewWidth, 0);
					bottomLeftPixel = new Point(0,viewHeight);
					bottomRightPixel = new Point(viewWidth, viewHeight);

					GeoPoint topLeft =  toGeoPoint(topLeftPixel);
					GeoPoint topRight = toGeoPoint(topRightPixel);
					GeoPoint bottomLeft= toGeoPoint(bottomLeftPixel);
					GeoPoint bottomRight = toGeoPoint(bottomRightPixel);

					tileCorners = new Stack<GeoPoint>();
					// Push order TL, TR, BL, BR means pops come out BR, BL, TR, TL, matching the
					// stack sizes 3, 2, 1, 0 that moveToNextTile maps to checkboxes.
					tileCorners.add(topLeft);
					tileCorners.add(topRight);
					tileCorners.add(bottomLeft);
					tileCorners.add(bottomRight);
				}

				showCheckboxes();
				moveToNextTile();
				// Hides the bigPic button itself, so the run continues through bigPicSave or ends
				// through cancel.
				showSavingState();
			}
		});		


		bigPicSaveButton = (Button)findViewById(Id.bigPicSaveButton);
		bigPicSaveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Removes the selection overlay so it is not drawn into the captured bitmap; it is
				// rebuilt after the capture.
				rectMode = false;
				updateOverlay();
				
				ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();

				mapView.setDrawingCacheEnabled(true);			
				Bitmap bitmap = mapView.getDrawingCache();
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);			
				byte[] mapDataByteArray = fileOutputStream.toByteArray();

				bitmapHeight = bitmap.getHeight();
				bitmapWidth = bitmap.getWidth();			

				//Named by default as fileNamePrefixStep[$stepsCount].png
				String fileName = "/sdcard/"+filePrefix+tileCorners.size()+".png";
				File file = new File(fileName);
				FileOutputStream fileWriteStream;

				// A failed write is only printed; the run still checks the box and moves on.
				try {
					fileWriteStream = new FileOutputStream(file);
					fileWriteStream.write(mapDataByteArray);
					fileWriteStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();		
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Appends the plural affix unless exactly one tile remains, e.g. "2 ... left"
				// versus "1 ... left".
				AppHelper.showToast(tileCorners.size() +" "+
				                    AppHelper.getStringRes(ResourceIds.tile_picture_name)+ 
				                    ((tileCorners.size() != 1) ? AppHelper.getStringRes(ResourceIds.plural_pic_affix) : "")+
				                    " "+AppHelper.getStringRes(ResourceIds.pics_left_to_save));

				//Set the current corner checkbox to green (saved)
				currentCornerBox.setChecked(true);
				currentCornerBox.setBackgroundColor(Color.GREEN);

				rectMode = true;
				updateOverlay();
				
				// After the fourth tile the stack is empty, so the view returns to its saved
				// position and the save button is hidden.
				if(tileCorners.empty())
				{
					showSaveState();
					bigPicSaveButton.setVisibility(View.INVISIBLE);
				}
				else 
				{
					if (selectionOverlay != null) {
						selectionOverlay.setShowQuadrants(true);
					}
					moveToNextTile();
				}
				mapView.invalidate();
				// Dropping the cached bitmap makes the next capture draw the map at its new
				// position.
				mapView.destroyDrawingCache();
			}
		});	
		
		
		rectButton = (Button)findViewById(Id.rectButton);
		rectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rectMode = !rectMode;
				updateOverlay();				
			}
		});
		
		backButton = (Button)findViewById(Id.backButton);
		// Back from this button reports RESULT_OK with a null picture name, unlike the system back
		// key, which reports RESULT_CANCELED.
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Cancel
				returnResult(null);
			}
		});
		
		
		

	}

    /**
     * Joins every address line with ", ", e.g. max index 1 gives "line0, line1"; an address with
     * no lines reports index -1 and yields an empty string.
     */
    private String formatAddress(Address a) {
    	StringBuilder sb = new StringBuilder();
    	int idxStart = 0;
    	// getMaxAddressLineIndex() is the index of the last line, not the line count
    	int idxEnd = a.getMaxAddressLineIndex() + 1; 
    	
    	for (int i = idxStart; i < idxEnd; i++) {
    		sb.append(a.getAddressLine(i));
    		if (i < idxEnd - 1)
    			sb.append(", ");
    	}
    	return sb.toString();
	}

	/**
	 * Hides the search and navigation controls during a capture run and shows the waiting headline
	 * in their place.
	 */
	final void showSavingState(){
		centerButton.setVisibility(View.INVISIBLE);
		searchField.setVisibility(View.INVISIBLE);
		clearSearchButton.setVisibility(View.INVISIBLE);
		searchButton.setVisibility(View.INVISIBLE);
		rectButton.setVisibility(View.INVISIBLE);
		switchViewButton.setVisibility(View.INVISIBLE);
		bigPicButton.setEnabled(true);
		bigPicButton.setVisibility(View.INVISIBLE);
		headlineText.setVisibility(View.VISIBLE);
		headlineText.setText(AppHelper.getStringRes(ResourceIds.wait_for_map_saving));
		screenshotButton.setVisibility(View.INVISIBLE);
	}


	/**
	 * Reverses showSavingState and resets the bigPic label and enabled state for a new run.
	 */
	final void showControls(){
		centerButton.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.VISIBLE);
		clearSearchButton.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		rectButton.setVisibility(View.VISIBLE);
		screenshotButton.setVisibility(View.VISIBLE);
		switchViewButton.setVisibility(View.VISIBLE);
		bigPicButton.setVisibility(View.VISIBLE);
		bigPicButton.setText(DOWNLOAD_MAP_LABEL);
		bigPicButton.setEnabled(true);
		headlineText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Called when all four tiles are captured; savedCenter was set when the run began.
	 */
	final void showSaveState(){
		mapController.setZoom(savedZoom);
		mapController.setCenter(savedCenter);
		if (selectionOverlay != null) {
			selectionOverlay.setShowQuadrants(false);
			mapView.invalidate();
		}
		updateCheckboxBackgrounds();
		
		saveButton.setVisibility(View.VISIBLE);
		bigPicButton.setEnabled(false);
		headlineText.setText(AppHelper.getStringRes(ResourceIds.save_pic_to_db));
	} 

	final void hideSaveControls()
	{
		saveButton.setVisibility(View.INVISIBLE);
		cancelDownloadButton.setVisibility(View.INVISIBLE);
		bigPicButton.setEnabled(true);
	}

	/**
	 * Does nothing on an empty stack; otherwise the stack size after the pop, 0 to 3, decides
	 * which corner field and checkbox belong to this tile.
	 */
	final void moveToNextTile(){

		mapView.getController().setZoom(ZOOM_MAX_TILE);

		if(!tileCorners.empty())
		{

			GeoPoint loc = tileCorners.pop();
			// setCenter after animateTo makes the new center take effect at once, before the
			// corner pixels are converted below.
			mapView.getController().animateTo(loc);
			mapView.getController().setCenter(loc);
			
			// Repaints the previous red box before the new current box is chosen and marked red.
			updateCheckboxBackgrounds();
			currentCornerBox = null;
			
			if(tileCorners.size() == 0){
				topLeftCorner = toGeoPoint(new Point(0, 0));
				currentCornerBox = leftTopCheckbox;
			}
			else if(tileCorners.size() == 1){
				topRightCorner = toGeoPoint(new Point(viewWidth, 0));
				currentCornerBox = rightTopCheckbox;
			}
			else if(tileCorners.size() == 2){
				bottomLeftCorner = toGeoPoint(new Point(0, viewHeight));
				currentCornerBox = leftBotCheckbox;
			}
			else if(tileCorners.size()==3){
				bottomRightCorner = toGeoPoint(new Point(viewWidth, viewHeight));
				currentCornerBox = rightBotCheckbox;
			}
			
			currentCornerBox.setBackgroundColor(Color.RED);
			mapView.invalidate();


		}

	}

	final void centerOnLocation(){
		//Obtain the criteria for finding the user's current location
		bestProvider=locationManager.getBestProvider(criteria, true);
		
		if(bestProvider != null)
		{
			//Request location updates from the best provider
			locationManager.requestLocationUpdates(bestProvider, 1, 0, this);

			//Stores the last location record for the provider
			lastLocation = locationManager.getLastKnownLocation(bestProvider);


			if(lastLocation != null)
			{
				//Creates a new location with the latitude and longitude of the current location
				GeoPoint myLocation = new GeoPoint((int) (lastLocation.getLatitude()*1E6), (int) (lastLocation.getLongitude()*1E6));

				//Centers the mapview display to the user's current location
				mapView.getController().setCenter(myLocation);

				try {

					// Reverse geocoding a single result only fills the search field; the map is
					// already centered.
					List<Address> locations = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(),1);

					if(locations.size()>0)
					{
						//get the first location in the list
						Address location = locations.get(0);					
						searchField.setText(formatAddress(location));						
					}
				} catch (IOException e) {
					System.err.println(AppHelper.getStringRes(ResourceIds.centering_error_message));
					e.printStackTrace();
				}

			}
			else
				AppHelper.showToast(AppHelper.getStringRes(ResourceIds.location_not_available));
		}
		else
			AppHelper.showToast(AppHelper.getStringRes(ResourceIds.provider_not_found));
	}


	/**
	 * Recreates the selection overlay if rectMode is on, otherwise removes all overlays
	 */
	final void updateOverlay() {
		
		// View size is re-read here so the corner pixels used later match the current layout.
		viewHeight = mapView.getHeight();
		viewWidth = mapView.getWidth();

		// Local value, separate from the field of the same name, used to return to the zoom the
		// user had.
		int savedZoom = mapView.getZoomLevel();
		
		// Temporarily switches to ZOOM_MAX_TILE so the overlay gets the spans of a capture tile,
		// then restores the zoom.
		mapView.getController().setZoom(ZOOM_MAX_TILE);
		latitudeSpan = mapView.getLatitudeSpan();
		longitudeSpan = mapView.getLongitudeSpan();
		mapView.getController().setZoom(savedZoom);

		if (rectMode) {

			selectionOverlay = new MapSelectionOverlay(
					getApplicationContext(), mapView, latitudeSpan,
					longitudeSpan);
			mapView.getOverlays().add(selectionOverlay);

		} else {
			// Clears every overlay on the map, not only the selection overlay.
			mapView.getOverlays().clear();
			selectionOverlay = null;
		}

	}
	
	
    /**
     * Bestimmt boundary box 
     */
	public Rect getMapBounds()
	{
		// calculate geographic boundaries for tiles
		Point pLowerRight = new Point();
		Point pLowerLeft = new Point();
		Point pUpperRight = new Point();
		Point pUpperLeft = new Point();

		// Each corner is offset from the center by one full span in each direction, e.g. center
		// latitude 48000000 with span 10000 gives 47990000 below and 48010000 above.
		GeoPoint GP_LowerRight = new GeoPoint(mapView.getMapCenter()
				.getLatitudeE6() - mapView.getLatitudeSpan(), mapView
				.getMapCenter().getLongitudeE6() + mapView.getLongitudeSpan());
		GeoPoint GP_LowerLeft = new GeoPoint(mapView.getMapCenter()
				.getLatitudeE6() - mapView.getLatitudeSpan(), mapView
				.getMapCenter().getLongitudeE6() - mapView.getLongitudeSpan());
		GeoPoint GP_UpperRight = new GeoPoint(mapView.getMapCenter()
				.getLatitudeE6() + mapView.getLatitudeSpan(), mapView
				.getMapCenter().getLongitudeE6() + mapView.getLongitudeSpan());
		GeoPoint GP_UpperLeft = new GeoPoint(mapView.getMapCenter()
				.getLatitudeE6() + mapView.getLatitudeSpan(), mapView
				.getMapCenter().getLongitudeE6() - mapView.getLongitudeSpan());

		mapView.getProjection().toPixels(GP_LowerRight, pLowerRight);

		mapView.getProjection().toPixels(GP_LowerLeft, pLowerLeft);
		mapView.getProjection().toPixels(GP_UpperRight, pUpperRight);
		mapView.getProjection().toPixels(GP_UpperLeft, pUpperLeft);

		// Left comes from the lower-left point, top from upper-right, right and bottom from
		// lower-right, all in screen pixels.
		Rect bounds = new Rect(pLowerLeft.x,   // left
				               pUpperRight.y,  // top
				               pLowerRight.x,  // right
				               pLowerRight.y   // bottom
		                      );
		return bounds;
	}

	/*Takes a point on the mapview window and returns that location in terms of latitude and longitude coordinates*/
	private GeoPoint toGeoPoint(Point pixel){

		GeoPoint location;
		// The projection result is cast to GeoPoint for the GeoPoint-based callers.
		location = (GeoPoint) mapView.getProjection().fromPixels(pixel.x, pixel.y);

		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Updates are not registered again on resume; the next center click registers them.
        locationManager.removeUpdates(this);	    
	}

	private PictureFile loadPictureFile(File f) throws IOException {
		InputStream is = new FileInputStream(f);

		// Sized from the file length, so the whole file must fit in one int-sized array.
		byte[] buf = new byte[(int) f.length()];

		int total = 0;
		// A single read may return fewer bytes than asked, so the loop repeats until the buffer is
		// full or read returns -1 at end of stream.
		while (total < buf.length) {
			int read = is.read(buf, total, buf.length - total);
			if (read < 0)
				break;
			total += read;
		}

		// A file that got shorter after its length was taken ends in an IOException instead of a
		// partly filled picture.
		if (total < buf.length) {
			throw new IOException("Could not completely read file "
					+ f.getName());
		}

		is.close();
		return new PictureFile(buf);
	}

	private void saveGeoPicture(String name, File content, int w, int h,
			GeoPoint p1, GeoPoint p2) {
		PictureFile pf = null;
		try {
			pf = loadPictureFile(content);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Microdegrees back to degrees, e.g. 48208200 becomes 48.2082.
		UtmCoordinate c1 = new UtmCoordinate((double) p1.getLatitudeE6() / 1E6,
				(double) p1.getLongitudeE6() / 1E6);

		UtmCoordinate c2 = new UtmCoordinate((double) p2.getLatitudeE6() / 1E6,
				(double) p2.getLongitudeE6() / 1E6);
		try {
			// Height is passed before width; p1 and p2 are the bottom-left and top-right corners
			// from downloadMap.
			Picture pic = new Picture(pf, name, "OSM: " + name, c1, c2, h, w);

			BackgroundService.getBackendConnection().savePicture(pic);

			// A separate inner try means a world file failure shows its own toast, after the
			// backend save has already run.
			try {
				savePictureToDb(pic, content);
			} catch (Exception e) {
				e.printStackTrace();
				AppHelper
						.showLongToast("Error: GeoImage could not be saved to database.");
			}
		} catch (Exception e) {

			e.printStackTrace();
			AppHelper.showLongToast("Error: GeoImage could not be georeferenced.");
		}
	}

	private static void savePictureToDb(Picture pic, File pictureFile)
			throws IOException {
		// The world file is written for the PNG path derived from the picture file.
		File pngFile = FileUtils.withExtension(pictureFile, "png");
		WorldFile.writeRaster(pic, pngFile, WorldFile.worldFileFor(pngFile));
	}
	
	@Override
	public void onBackPressed() {
		// Set before super, which finishes the activity with this result.
		setResult(Activity.RESULT_CANCELED);
	    super.onBackPressed();
	}
	
	private void returnResult(String picName){
		// Reuses the launching intent as the result carrier; picName is null on cancel.
		Intent intent = getIntent();
		intent.putExtra(LOADED_PIC_RESULT, picName);
		setResult(RESULT_OK, intent );
		finish();
	}
	private AlertDialog dialog = null;
	private Button backButton;	
	
	@Override
	protected Dialog onCreateDialog( int id ) {
	    // Only id 1, the tile provider dialog, is known; any other id gets null.
	    switch ( id ) {
	        case 1:
	            return createProviderDialog();            
	    }
	    return null;
	}


	public Dialog createProviderDialog() {

		// The clicked index goes to TileProviderChoiceListener, which decides the tile source.
		final CharSequence[] providersNames = {"Mapnik", "MapQuest", "Default"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(AppHelper.getStringRes(ResourceIds.choose_tile_provider));
		builder.setItems(providersNames, new TileProviderChoiceListener(this));
		dialog = builder.create();
		return dialog;
	}

	public AlertDialog createSaveDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);		 
		// set title 
		alertDialogBuilder.setTitle(AppHelper.getStringRes(ResourceIds.save_dialog_title));
		// set dialog message
		alertDialogBuilder
		.setMessage(AppHelper.getStringRes(ResourceIds.save_dialog_promt));

		//Text input dialog
		final EditText input = new EditText(this);		
		// The same EditText shown in the dialog is passed to the OK listener.
		alertDialogBuilder.setView(input);

		// set positive button
		alertDialogBuilder.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok), new DownloadMapUnderNameListener(this, input));

		// set negative button
		alertDialogBuilder.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel),
		new CancelSaveListener(this));
		
		return alertDialogBuilder.create();
	}

	final void downloadMap(String name){
		// Only an empty name is refused; a name of spaces becomes "_" after the replacement below.
		if (name.length() == 0) {
			AppHelper.showToast(AppHelper.getStringRes(ResourceIds.enter_a_name));
		} else {		
			viewWidth = mapView.getWidth();
			viewHeight = mapView.getHeight();

			// Only two opposite corners are needed, bottom-left and top-right, to georeference the
			// image.
			Point topRightPxl = new Point(viewWidth, 0);
			Point bottomLeftPxl = new Point(0, viewHeight);

			GeoPoint topRightGeo = toGeoPoint(topRightPxl);
			GeoPoint bottomLeftGeo = toGeoPoint(bottomLeftPxl);

			ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();

			mapView.setDrawingCacheEnabled(true);
			String[] watermarks = new String[]{AppHelper.getAppName(),"© www.openstreetmap.org"};
			Bitmap bitmap = AppHelper.drawWatermark(mapView.getDrawingCache(), watermarks);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			byte[] mapDataByteArray = fileOutputStream.toByteArray();

			int bitmapHeight = bitmap.getHeight();
			int bitmapWidth = bitmap.getWidth();

			// The directory comes from the "General" config, with the public Pictures directory as
			// default.
			File dataPath = ConfigRegistry.getConfig("General").getFile(
					"downloaded_maps_dir",
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES).getAbsolutePath());

			dataPath.mkdirs();

			// Each run of whitespace becomes one underscore, e.g. "My  Map Site" gives
			// "My_Map_Site.png".
			String fileName = name.replaceAll("\\s+", "_");

			String fileNameFull = dataPath + "/" + fileName + ".png";
			File file = new File(fileNameFull);
			FileOutputStream fileWriteStream;

			// Any write failure returns early, so nothing is georeferenced and the activity stays
			// open.
			try {
				fileWriteStream = new FileOutputStream(file);
				fileWriteStream.write(mapDataByteArray);
				fileWriteStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				AppHelper.showLongToast("Error: GeoImage could not be saved.");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				AppHelper.showLongToast("Error: GeoImage could not be saved.");
				return;
			}

			// saveGeoPicture handles its own errors, so the result is returned even when
			// georeferencing fails.
			saveGeoPicture(name, file, bitmapWidth, bitmapHeight, bottomLeftGeo,
					topRightGeo);
			// The activity finishes only after the file was written above.
			returnResult(name);
		}
	}

}
