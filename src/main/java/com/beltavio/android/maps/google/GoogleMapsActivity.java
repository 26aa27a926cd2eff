/*
 * Shows a Google map and lets the user search, center on the device location, overlay a rectangle,
 * and save map imagery as a georeferenced picture. A single screenshot is saved by
 * saveScreenshotToDb. A larger image is built from four quarter images: centeringForBigPic pops
 * one tile center per call from pointStack and records the corner GeoPoint for that step, and
 * saveBigPicToDb stitches the quarter files into one bitmap. Both save paths write a PNG under the
 * configured maps directory and pass it with its lower-left and upper-right corners to
 * saveNewImageToDB. That method stores it through the backend and writes a world file, and the
 * activity then finishes with the picture name as its result.
 */
package com.beltavio.android.maps.google;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Window;
import android.view.WindowManager;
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

import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.utils.AppHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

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

/**
 * Implements LocationListener only so it can be handed to requestLocationUpdates; all four
 * callbacks below are empty.
 */
public class GoogleMapsActivity extends MapActivity implements LocationListener 
{           
	/**
	 * Holds the four corner checkboxes in the order createCheckboxes adds them; the visibility and
	 * background helpers iterate over this list.
	 */
	List<CheckBox> checkList = new ArrayList<CheckBox>();          
	       
	private LocationManager locationManager;
	private String provider;
	private Criteria criteria;
	private Location mostRecentLocation;
	Geocoder geoCoder;
	MapController googleMapsController;
	MapView mapView;
	/**
	 * viewWidth and viewHeight are written only by drawBoundingRectangle and saveScreenshotToDb,
	 * and centeringForBigPic uses them as corner pixel coordinates; until one of those runs they
	 * are 0.
	 */
	int viewWidth;
	int viewHeight;
	EditText searchText;
	boolean satelliteViewFlag;
	GeoPoint searchPoint;
	private static final int START_ZOOM_LEVEL = 18;
	
	private Button backButton;
    private Button saveButton;
    Button bigPicButton;
    private Button screenshotButton;
    Button saveBigPicButton;
    Button cancelDownloadButton;
    private Button recButton;
    boolean showRec = false;
    private Button searchButton;
    private Button clearSearchButton; 
    private TextView headLine;
    private Button centerButton;
    private Button switchViewButton;
    private CheckBox leftTopCheckbox;
    private CheckBox rightTopCheckbox;
    private CheckBox leftBotCheckbox;
    private CheckBox rightBotCheckbox;
    
    private boolean showScreenshotSaveText = true;
    /**
     * Size of each downloaded quarter image; saveBigPicToDb allocates a bitmap of twice these
     * values, and Bitmap.createBitmap rejects a width or height of 0.
     */
    int smallBitmapWidth = 0;
    int smallBitmapHeight = 0;
    final String PIC_NAME = new String("Google");
    private final String SCREENSHOT_NAME = new String("GoogleScreenshot");
    
    /**
     * The zoom and center to restore after a download; cancel and showForSaving read them, and the
     * point stays null until set by a listener.
     */
    int zoomBeforeSaveProcedure = 15;

    GeoPoint pointBeforeZoomProcedure = null;
	/**
	 * Spans are in microdegrees; onCreate measures them at START_ZOOM_LEVEL, while
	 * drawBoundingRectangle remeasures them at DOWNLOAD_ZOOM_LEVEL.
	 */
	private int longSpan;
	private int latSpan;
	private static final int DOWNLOAD_ZOOM_LEVEL= 22;
	/**
	 * Centers of the tiles still to visit; centeringForBigPic pops them and uses the remaining
	 * size to choose the corner, and cancel clears it.
	 */
	Stack<GeoPoint> pointStack;
	CheckBox currentCheck;
	GoogleBoundingRecOverlay currentOverlay;
    private static final String DOWNLOAD_PICTURE = "Download Map";
	
    /**
	 * intent extra key under which the name of the saved picture is returned
	 */
	public static final String LOADED_GOOGLE_PIC_EXTRA = "loadedGooglePicResult";
	Point leftTopPixel;
	Point rightTopPixel;
	Point leftBotPixel;
	/**
	 * Corner GeoPoints recorded by centeringForBigPic; saveBigPicToDb georeferences the merged
	 * image with only bigPicLeftBot and bigPicRightTop.
	 */
	private GeoPoint bigPicLeftTop;
	private GeoPoint bigPicRightTop;
	private GeoPoint bigPicLeftBot;
	Point rightBotpixel;
	private GeoPoint bigPicRightBot;
	int saveFlag;
	
    /** Called when the activity is first created. */
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(Layout.google_map_view_layout);
        mapView = (MapView)findViewById(Id.mapview);
       
        // satelliteViewFlag mirrors this setting so the toggle listener can know the current mode.
        mapView.setSatellite(true); // default would be false
        satelliteViewFlag = true; 
        
        googleMapsController = mapView.getController();
        geoCoder = new Geocoder(this, Locale.getDefault());

        searchText = (EditText)findViewById(Id.searchText);
         
        headLine = (TextView)findViewById(Id.mapsHeadline);
        headLine.setTextColor(Color.GREEN);
        headLine.setVisibility(View.INVISIBLE);
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        
        pointStack = new Stack<GeoPoint>();

        // The buttons and checkboxes must be looked up here first, because the lines below call
        // methods on those fields.
        createButtons();
        createCheckboxes();
        
        hideCheckboxes();
        saveBigPicButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        cancelDownloadButton.setVisibility(View.INVISIBLE);
        
        // The spans depend on zoom, so they are read only after the start zoom is set.
        googleMapsController.setZoom(START_ZOOM_LEVEL);          
        longSpan = mapView.getLongitudeSpan();
        latSpan = mapView.getLatitudeSpan();
    }

	final void uncheckCheckboxes()
	{
		leftTopCheckbox.setChecked(false);
        rightTopCheckbox.setChecked(false);
        leftBotCheckbox.setChecked(false);
        rightBotCheckbox.setChecked(false);
	}
	
	/**
	 * A new CheckBox is created only to borrow its default background; checked boxes turn green
	 * and the rest get that drawable back, which also removes the red highlight set during the
	 * download.
	 */
	private void clearCheckboxBackground()
	{
		CheckBox normalCheckbox = new CheckBox(this);
		Drawable backgroundImg = normalCheckbox.getBackground();  				
		for(CheckBox checkbox : checkList) 
		{
			if(checkbox.isChecked())
            {
				checkbox.setBackgroundColor(Color.GREEN);
            }
			else
			{
	            checkbox.setBackgroundDrawable(backgroundImg);
			}	 		
		}
	}
	
	/**
	 * The boxes are disabled so the user cannot toggle them; only code sets their checked state.
	 */
	private void createCheckboxes()
	{
		leftTopCheckbox = (CheckBox)findViewById(Id.leftTopCheckbox);
        checkList.add(leftTopCheckbox);
        leftTopCheckbox.setEnabled(false);
        
        rightTopCheckbox = (CheckBox)findViewById(Id.rightTopCheckbox);
        checkList.add(rightTopCheckbox);
        rightTopCheckbox.setEnabled(false);
        
        leftBotCheckbox =  (CheckBox)findViewById(Id.leftBotCheckbox);
        checkList.add(leftBotCheckbox);
        leftBotCheckbox.setEnabled(false);
        
        rightBotCheckbox =  (CheckBox)findViewById(Id.rightBotCheckbox);
        checkList.add(rightBotCheckbox);
        rightBotCheckbox.setEnabled(false);
	}
	
	final void hideCheckboxes()
	{
		setCheckBoxVisibility(View.INVISIBLE);
	}

	private void setCheckBoxVisibility(int state) 
	{
		for (CheckBox checkbox : checkList) 
		{
			checkbox.setVisibility(state);
		}		
	}
	
	/**
	 * Besides showing the boxes, this switches an existing rectangle overlay into download mode
	 * and forces a redraw.
	 */
	final void showCheckBoxes()
	{
		setCheckBoxVisibility(View.VISIBLE);
		
		if(currentOverlay != null)
		{
	        currentOverlay.setInDownloadMode(true);
	        // invalidate map so that canvas repaints
	        mapView.invalidate();
		}
	}
	
	private void createButtons()
	{
        cancelDownloadButton = (Button)findViewById(Id.cancelDownloadButton);
        cancelDownloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{				
				// Drops any tile centers not yet visited, so the next download starts from an
				// empty stack.
				pointStack.clear();
				
				googleMapsController.setZoom(zoomBeforeSaveProcedure);
				googleMapsController.animateTo(pointBeforeZoomProcedure);

				// Draw the rectangle again for the restored zoom level.
				if(showRec)
				{
					showRec = false;
					drawBoundingRectangle();
					showRec = true;
					drawBoundingRectangle();
				}

				if(currentOverlay != null)
				{
					// The overlay's download mode has three states: true while downloading, false
					// while saving, and null here after a cancel.
					currentOverlay.setInDownloadMode(null);
					mapView.invalidate();
				}
								
				showAfterBigPic();
				cancelDownloadButton.setVisibility(View.INVISIBLE);
				saveBigPicButton.setVisibility(View.INVISIBLE);
				bigPicButton.setText(DOWNLOAD_PICTURE);

				hideForSaving();	
				uncheckCheckboxes(); 
				hideCheckboxes();
				mapView.setClickable(true);
			}
        });
		
        screenshotButton = (Button)findViewById(Id.screenshotButton);
        screenshotButton.setOnClickListener(new ScreenshotButtonListener(this));
        
        	saveButton = (Button) findViewById(Id.saveButton);
	        saveButton.setOnClickListener(new SaveButtonListener(this));
	        
			clearSearchButton = (Button)findViewById(Id.buttonClearLocationSearch);
	        clearSearchButton.setOnClickListener(new ClearSearchListener(this));
		
		searchButton = (Button)findViewById(Id.searchButton);
        searchButton.setOnClickListener(new SearchButtonListener(this));		
         
		centerButton = (Button)findViewById(Id.centerButton);
        centerButton.setOnClickListener(new CenterButtonListener(this));

		switchViewButton = (Button)findViewById(Id.switchViewButton);
        switchViewButton.setOnClickListener(new ToggleSatelliteView(this));
		
        bigPicButton = (Button) findViewById(Id.bigPicButton);
        bigPicButton.setOnClickListener(new BigPicButtonListener(this));   
        
        saveBigPicButton = (Button) findViewById(Id.bigPicSaveButton);
        saveBigPicButton.setOnClickListener(new SaveBigPicTileListener(this));
        
		recButton = (Button)findViewById(Id.rectButton);
        recButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{				
				// Each press flips the flag; drawBoundingRectangle then either adds a new overlay
				// or clears them all.
				showRec = !showRec;
				drawBoundingRectangle();
			}
        });
        
        backButton = (Button) findViewById(Id.backButton);
        backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// A null picId still puts the extra and returns RESULT_OK, unlike the system back
				// key, which returns RESULT_CANCELED.
				returnToBeltavioAndSearchNewPic(null);
			}
        });
	}

	/**
	 * For example, address lines "Main St 1" and "1010 City" (max index 1) give "Main St 1, 1010
	 * City".
	 */
	final String getAddressString(Address location)
	{
		StringBuilder addressString = new StringBuilder();
		// Lines with index 0 up to and including getMaxAddressLineIndex (the last line's index) are
		// joined with ", ". The result is an empty string when that index is negative.
		int maxAddressLineIndex = location.getMaxAddressLineIndex();
		
		for(int i=0; i <= maxAddressLineIndex; i++) {
			addressString.append(location.  getAddressLine(i));
			if (i < maxAddressLineIndex) {
				addressString.append(", ");
			}
		}

		return addressString.toString();
	}
	
	/**
	 * Ends this activity and returns to beltavio, with a if possible loaded google picture of the given name.
	 * If picId is null, then no picture name is passed back.
	 * @param picId The name of the picture to be searched for in beltavio, or null if no picture is chosen.
	 */
	final void returnToBeltavioAndSearchNewPic(String picId) {
		// The launching intent is reused as the result, so any extras it came with are returned
		// along with the picture name.
		Intent result = this.getIntent();
		result.putExtra(LOADED_GOOGLE_PIC_EXTRA, picId);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Hides every control except the map and shows the waiting headline while tiles are fetched;
	 * showAfterBigPic reverses this.
	 */
	final void hideForBigPic()
	{
		centerButton.setVisibility(View.INVISIBLE);
		searchText.setVisibility(View.INVISIBLE);
		clearSearchButton.setVisibility(View.INVISIBLE);
		searchButton.setVisibility(View.INVISIBLE);
		recButton.setVisibility(View.INVISIBLE);
		switchViewButton.setVisibility(View.INVISIBLE);
		bigPicButton.setEnabled(true);
		bigPicButton.setVisibility(View.INVISIBLE);
		headLine.setVisibility(View.VISIBLE);
		headLine.setText(AppHelper.getStringRes(ResourceIds.wait_for_map_saving));
		screenshotButton.setVisibility(View.INVISIBLE);		
	}
	
	final void showAfterBigPic()
	{
		centerButton.setVisibility(View.VISIBLE);
		searchText.setVisibility(View.VISIBLE);
		clearSearchButton.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		recButton.setVisibility(View.VISIBLE);
		screenshotButton.setVisibility(View.VISIBLE);
		switchViewButton.setVisibility(View.VISIBLE);
		bigPicButton.setVisibility(View.VISIBLE);
		bigPicButton.setText(DOWNLOAD_PICTURE);
		bigPicButton.setEnabled(true);
		headLine.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Restores the pre-download zoom and center, takes the overlay out of download mode and shows
	 * the save button, while the download button stays disabled until hideForSaving.
	 */
	final void showForSaving()
	{
		googleMapsController.setZoom(zoomBeforeSaveProcedure);
		googleMapsController.setCenter(pointBeforeZoomProcedure);
		
		// update canvas of rectangle overlay:
		if(currentOverlay != null)
		{
	        currentOverlay.setInDownloadMode(false);
	        // invalidate map so that canvas repaints
	        mapView.invalidate();
		}
		 
        clearCheckboxBackground(); 
		saveButton.setVisibility(View.VISIBLE);	
		bigPicButton.setEnabled(false); 
		headLine.setText(AppHelper.getStringRes(ResourceIds.save_pic_to_db));
	}
	
	final void hideForSaving()
	{
		saveButton.setVisibility(View.INVISIBLE); 
		cancelDownloadButton.setVisibility(View.INVISIBLE);
		bigPicButton.setEnabled(true);
	}
	
	/**
	 * The zoom is set before the pop so the corner projection below uses DOWNLOAD_ZOOM_LEVEL. The
	 * corner depends on how many points remain after the pop. Starting from four points,
	 * successive calls record right-bottom (3 left), left-bottom (2), right-top (1) and finally
	 * left-top (0).
	 */
	final void centeringForBigPic()
	{
		googleMapsController.setZoom(DOWNLOAD_ZOOM_LEVEL);
		
		// for bigpic: highlight the checkbox of the current corner
		
		if(!pointStack.empty())
		{
			GeoPoint centerPoint = pointStack.pop();
			
			googleMapsController.animateTo(centerPoint);
			// setCenter after animateTo moves the map at once, so the projection in
			// fromPixelToLatLng already reflects the new center.
			googleMapsController.setCenter(centerPoint);
			
			clearCheckboxBackground();
			currentCheck = null;
			if(pointStack.size() == 0)
			{
				bigPicLeftTop = fromPixelToLatLng(new Point(0, 0));
				currentCheck = leftTopCheckbox;

			}
			else if(pointStack.size() == 1)
			{
				bigPicRightTop = fromPixelToLatLng(new Point(viewWidth, 0));
				currentCheck = rightTopCheckbox;
			}
			else if(pointStack.size() == 2)
			{
				bigPicLeftBot = fromPixelToLatLng(new Point(0, viewHeight));
				currentCheck = leftBotCheckbox;
			}
			else if(pointStack.size() == 3)
			{
				bigPicRightBot = fromPixelToLatLng(new Point(viewWidth, viewHeight));
				currentCheck = rightBotCheckbox;
			}
			// The checkbox of the corner just recorded turns red; clearCheckboxBackground above
			// reset the others first.
			currentCheck.setBackgroundColor(Color.RED);
			mapView.invalidate();
		}			
	}
	
	/**
	 * MapActivity requires this; false declares that no route information is shown.
	 */
	@Override
    protected boolean isRouteDisplayed() {
        return false;
    }

	final void getLocationAndCenter()
	{
		// Picks the best enabled provider matching fine accuracy; null means none is enabled and
		// only a toast follows.
		provider = locationManager.getBestProvider(criteria, true);
		if(provider != null)
		{
			// available provider was found
			locationManager.requestLocationUpdates(provider, 1, 0, this); 
			mostRecentLocation = locationManager.getLastKnownLocation(provider);
			if(mostRecentLocation != null)
			{	
				// Degrees are scaled to integer microdegrees, e.g. latitude 48.2 becomes 48200000.
				GeoPoint locationPoint = new GeoPoint((int)(mostRecentLocation.getLatitude()
						* 1E6), (int)(mostRecentLocation.getLongitude() * 1E6));
				googleMapsController.setCenter(locationPoint);
			
				try {
					// Requests at most one address for the location and copies it into the search
					// field; a geocoder IOException is only printed, and the map stays centered.
					List<Address> foundAddresses = geoCoder.getFromLocation(mostRecentLocation.getLatitude(), 
                    		mostRecentLocation.getLongitude(), 1);	
					if(foundAddresses.size() > 0) {
						searchText.setText(getAddressString(foundAddresses.get(0)));
					}
				} catch (IOException e) {
				System.err.println(AppHelper.getStringRes(ResourceIds.centering_error_message));
				e.printStackTrace();
				}				
			}
			else
			{
				AppHelper.showToast(AppHelper.getStringRes(ResourceIds.location_not_available));
			}
		}
		else
		{
			AppHelper.showToast(AppHelper.getStringRes(ResourceIds.provider_not_found));
		}
	}
	
	@Override
	public void onLocationChanged(Location loc) {	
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
		// Stops the location updates registered in getLocationAndCenter while the activity is not
		// in front.
		locationManager.removeUpdates(this);
	}
	
	/**
	 * Records the view size for the corner calculations, then zooms to DOWNLOAD_ZOOM_LEVEL only to
	 * read the spans there before restoring the previous zoom. A true showRec adds another overlay
	 * on each call; false removes every overlay from the map.
	 */
	final void drawBoundingRectangle()
	{
		// the spans are measured at the download zoom level, then the former zoom is restored
		int zoomBeforeDrawingRec = mapView.getZoomLevel();
				
		viewHeight = mapView.getHeight();	
		viewWidth = mapView.getWidth();		
		
		googleMapsController.setZoom(DOWNLOAD_ZOOM_LEVEL);
		
		latSpan = mapView.getLatitudeSpan();
		longSpan = mapView.getLongitudeSpan();
		
		googleMapsController.setZoom(zoomBeforeDrawingRec);
				
		if(showRec)
		{
			currentOverlay = new GoogleBoundingRecOverlay(mapView, latSpan, longSpan);
			mapView.getOverlays().add(currentOverlay);
		}
		else
		{
			mapView.getOverlays().clear();
			currentOverlay = null;
		}
	} 
	
	/**
	 * Converts a pixel relative to the map view's top-left to a GeoPoint using the current
	 * projection, so the result depends on the zoom and center at the moment of the call.
	 */
	final GeoPoint fromPixelToLatLng(Point inPixel)
	{
		return mapView.getProjection().fromPixels(inPixel.x, inPixel.y);		
	}

	/**
	 * Reads the whole file into an array sized from the file length. The loop is needed because
	 * read may return fewer bytes than asked, and it ends early when read returns -1. Any
	 * shortfall then throws an IOException.
	 */
	private PictureFile createPictureFile(File file) throws IOException {
		
		InputStream inputStream = new FileInputStream(file);
		byte[] content = new byte[(int) file.length()];
		int offset = 0, numBytesRead;
		while (offset < content.length && (numBytesRead = inputStream.read(content, offset, content.length - offset)) >= 0) {
		    offset += numBytesRead;
		}
		
		// Ensure all the bytes have been read in
		if (offset < content.length) {
		    throw new IOException("Could not completely read file " + file.getName());
		}
		
		// Close the input stream and return bytes
		inputStream.close();
		return new PictureFile(content);	
	}
		
	/**
	 * A read failure is only printed, and savedFile is then passed on as null.
	 */
	private void saveNewImageToDB(String name, File file, 
			int widthOfSavedImage, int heightOfSavedImage, GeoPoint leftBot, GeoPoint rightTop) 
	{
		PictureFile savedFile = null;
		
		try {		
			savedFile = createPictureFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Microdegrees are turned back into degrees, e.g. 48200000 / 1E6 = 48.2, to build UTM
		// coordinates.
		UtmCoordinate leftBotCoordinate = new UtmCoordinate(leftBot.getLatitudeE6() / 1E6, 
				leftBot.getLongitudeE6() / 1E6);
		UtmCoordinate rightTopCoordinate = new UtmCoordinate(rightTop.getLatitudeE6() / 1E6,
				rightTop.getLongitudeE6() / 1E6);
				
		try {
			Picture newPicture = new Picture(savedFile, name, AppHelper.getStringRes(ResourceIds.google_file_prefix) +name, leftBotCoordinate, rightTopCoordinate, heightOfSavedImage, widthOfSavedImage);
			// The world file is written only after the backend save succeeds. An IOException while
			// writing it shows the database error toast, and any exception from building or saving
			// the Picture shows the georeferencing toast.
			BackgroundService.getBackendConnection().savePicture(newPicture); 

			try {
				saveAsPngWorldFile(newPicture, file);
			} catch (IOException e) {
				e.printStackTrace();
				AppHelper.showLongToast("Error: GeoImage could not be saved to database.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.showLongToast("Error: GeoImage could not be georeferenced.");
		}
	}

	/**
	 * The raster is written next to a copy of the file name with a png extension, and WorldFile
	 * chooses the matching world-file path.
	 */
	private static void saveAsPngWorldFile(Picture picture, File picturePNGFile) throws IOException {
		File pngFile = FileUtils.withExtension(picturePNGFile, "png");
		WorldFile.writeRaster(picture, pngFile, WorldFile.worldFileFor(pngFile));
	}
	
	@Override
	public void onBackPressed()
	{
		// Marks the result as cancelled so the caller can tell it apart from the back button's
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Builds a name prompt but does not show it; both listeners receive this activity, and the OK
	 * listener also gets the EditText it reads the name from.
	 */
	public AlertDialog getSaveInputDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setTitle(AppHelper.getStringRes(ResourceIds.save_dialog_title));
    	alertDialog.setMessage(AppHelper.getStringRes(ResourceIds.save_dialog_promt));			        

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	alertDialog.setView(input); 
   
    	alertDialog.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok), new SaveUnderNameListener(this, input));
			        
    	alertDialog.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new CancelSaveListener(this));
    	return alertDialog.create();
	}
		
	final void saveBigPicToDb(final String savedName)
    {			
		// An empty name only shows a toast and leaves all download state in place, so the user can
		// try again.
		if(savedName.length() == 0)
		{
			AppHelper.showToast(AppHelper.getStringRes(ResourceIds.enter_a_name));
		}
		else
		{
			// RGB_565 has no alpha channel. Quarters 0 to 3 fill top-left, top-right, bottom-left
			// and bottom-right. With 300x200 quarters the result is 600x400, and pixel (j,k) of
			// quarter 3 lands at (300+j, 200+k).
			Bitmap mergedBitmap = Bitmap.createBitmap(smallBitmapWidth * 2, smallBitmapHeight * 2, Bitmap.Config.RGB_565);
				
			// merge the four downloaded quarters into one bitmap
			for (int i=0; i<4; ++i)
			{
				String fileName = "/sdcard/"+PIC_NAME+i+".png";
				Bitmap smallBitmap = null;
				smallBitmap = BitmapFactory.decodeFile(fileName);

				switch (i)
				{
					case 0 :
						for (int j=0; j<smallBitmapWidth; ++j)
						{
							for (int k=0; k<smallBitmapHeight; ++k)
							{
								int pixel = smallBitmap.getPixel(j, k);
								mergedBitmap.setPixel(j, k, pixel);
							}
						}
					break;
					case 1 :
						for (int j=0; j<smallBitmapWidth; ++j)
						{
							for (int k=0; k<smallBitmapHeight; ++k)
							{
								int pixel = smallBitmap.getPixel(j, k);
								mergedBitmap.setPixel(smallBitmapWidth+j, k, pixel);
							}
						}
					break;
					case 2:
						for (int j=0; j<smallBitmapWidth; ++j)
						{
							for (int k=0; k<smallBitmapHeight; ++k)
							{
								int pixel = smallBitmap.getPixel(j, k);
								mergedBitmap.setPixel(j, smallBitmapHeight+k, pixel);
							}
						}
					break;
					case 3:
						for (int j=0; j<smallBitmapWidth; ++j)
						{
							for (int k=0; k<smallBitmapHeight; ++k)
							{
								int pixel = smallBitmap.getPixel(j, k);
								mergedBitmap.setPixel(smallBitmapWidth+j, smallBitmapHeight+k, pixel);
							}
						}
					break;
					default:
					break;
				}
				File smallFile = new File("/sdcard", PIC_NAME+i+".png");			
				// Each quarter file is deleted right after its pixels are copied, so the files
				// cannot be merged a second time.
				smallFile.delete();
			}
						
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Each run of whitespace becomes one underscore, e.g. "my  new map" gives
			// "my_new_map"; the unchanged name is still used as the picture name.
			String mapName = savedName.replaceAll("\\s+","_");
			
			// Uses the configured maps directory, falling back to the public Pictures directory,
			// and creates it if needed.
			File downloadPicsDir = ConfigRegistry.getConfig("General").getFile("downloaded_maps_dir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
			downloadPicsDir.mkdirs();
			
			String mapPath = downloadPicsDir + "/" +mapName+".png";

			// PNG is lossless, so the quality value 100 is ignored by compress.
			mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); 
			byte[] byteArray = stream.toByteArray();
			
			File file = new File(mapPath);
			
			try {
						 FileOutputStream fileStream = new FileOutputStream(file);
						 fileStream.write(byteArray);
				fileStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			
			// Georeferences the merged image with the lower-left and upper-right corners recorded
			// by centeringForBigPic, using its full doubled size.
			saveNewImageToDB(savedName, file, mergedBitmap.getWidth(), mergedBitmap.getHeight(), bigPicLeftBot, 
				bigPicRightTop);

			// finish does not end this method, so the UI reset below still runs on the finishing
			// activity.
			returnToBeltavioAndSearchNewPic(savedName);

			bigPicButton.setText(DOWNLOAD_PICTURE);
			hideForSaving();	
			uncheckCheckboxes(); 
			hideCheckboxes();
			showAfterBigPic();
			
			mapView.setClickable(true);
		}
	}
	
	final void saveScreenshotToDb(String savedName)
	{
		if(savedName.length() == 0)
		{
			AppHelper.showToast(AppHelper.getStringRes(ResourceIds.enter_a_name));
		}
		else
		{
			// The corners are read at the current zoom and view size before capture, so the saved
			// bounds match the visible map.
			viewWidth = mapView.getWidth();
			viewHeight = mapView.getHeight();
			Point rightTopCorner = new Point(viewWidth, 0);
			Point leftBotCorner = new Point(0, viewHeight);
			GeoPoint rightTop = fromPixelToLatLng(rightTopCorner);
			GeoPoint leftBot = fromPixelToLatLng(leftBotCorner);
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// getDrawingCache returns a bitmap of the map view as currently drawn, overlays
			// included, only once caching is enabled.
			mapView.setDrawingCacheEnabled(true);
			Bitmap screenshot = mapView.getDrawingCache();
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			int height = screenshot.getHeight();
			int width = screenshot.getWidth();
			
			File downloadPicsDir = ConfigRegistry.getConfig("General").getFile("downloaded_maps_dir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
			downloadPicsDir.mkdirs();
			String mapName = savedName.replaceAll("\\s+","_");
			String mapPath = downloadPicsDir + "/" +mapName+".png";
			
			File file = new File(mapPath);
			
			try {
				FileOutputStream fileStream = new FileOutputStream(file);
				fileStream.write(byteArray);
				fileStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			saveNewImageToDB(savedName, file, width, height, leftBot, rightTop);
			// Unlike saveBigPicToDb, no UI state is reset before the activity finishes.
			returnToBeltavioAndSearchNewPic(savedName);
		}
	}
	
	/**
	 * Each corner lies one full span from the center, so the rectangle is twice the visible area
	 * and reaches half a view past every edge. For example, a center of 0 with span 1000 gives
	 * -1000..1000, while -500..500 is on screen. Pixel y grows downward, so the top edge comes
	 * from the higher latitude.
	 */
	public Rect getRecBounds()
	{
		Point bottomRightPixel = new Point();
		Point bottomLeftPixel = new Point();
		Point topRightPixel = new Point();
		Point topLeftPixel = new Point();

		GeoPoint bottomRightGeo = new GeoPoint(mapView.getMapCenter().getLatitudeE6()
				- mapView.getLatitudeSpan(), mapView.getMapCenter().getLongitudeE6()
				+ mapView.getLongitudeSpan());
		GeoPoint bottomLeftGeo = new GeoPoint(mapView.getMapCenter().getLatitudeE6()
				- mapView.getLatitudeSpan(), mapView.getMapCenter().getLongitudeE6()
				- mapView.getLongitudeSpan());
		GeoPoint topRightGeo = new GeoPoint(mapView.getMapCenter().getLatitudeE6()
				+ mapView.getLatitudeSpan(), mapView.getMapCenter().getLongitudeE6()
				+ mapView.getLongitudeSpan());
		GeoPoint topLeftGeo = new GeoPoint(mapView.getMapCenter().getLatitudeE6()
				+ mapView.getLatitudeSpan(), mapView.getMapCenter().getLongitudeE6()
				- mapView.getLongitudeSpan());

		mapView.getProjection().toPixels(bottomRightGeo, bottomRightPixel);
		mapView.getProjection().toPixels(bottomLeftGeo, bottomLeftPixel);
		mapView.getProjection().toPixels(topRightGeo, topRightPixel);
		mapView.getProjection().toPixels(topLeftGeo, topLeftPixel);
		return new Rect(bottomLeftPixel.x, topRightPixel.y, bottomRightPixel.x,
				bottomRightPixel.y);
	}
}
