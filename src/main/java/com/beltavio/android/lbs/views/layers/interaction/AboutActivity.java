/*
 * Shows the app's about screen and wires its controls. setupLayout takes a layout id, runs the
 * activity's onCreate, drops the title bar, sets the layout, hands the active screen's POIs to
 * ObjectOfInterest, and then connects the views. The close button and a downward fling on the main
 * layout both finish the activity; the fling is handled by AboutGestureListener. The other views
 * show an HTML resource, an optional external link, tappable links and an app identification
 * dialog.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.db.screen.Screen;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

/**
 * Activity showing general information about the app.
 */
public class AboutActivity extends Activity
{

  private android.widget.TextView textView = null;

  private android.widget.ViewFlipper flipper = null;

  /**
   * creates and displays the layout and button views
   * 
   * @param savedInstanceState
   * @param activityLayoutId
   *          layout resource ID that should be displayed
   */
  protected void setupLayout( Bundle savedInstanceState, int activityLayoutId )
  {
    // The framework's onCreate runs here, so setupLayout has to be called from the activity's
    // creation path and before any view lookup.
    super.onCreate( savedInstanceState );
    // The title feature must be requested before setContentView, because Android rejects the
    // request once content has been set.
    this.requestWindowFeature( Window.FEATURE_NO_TITLE );
    this.setContentView( activityLayoutId );

    loadPoiData();

    setupViews();
  }

  private void loadPoiData()
  {
    Screen screen = Screen.findActive();
    // Fetches the POIs for the active screen's location and properties and hands them to
    // ObjectOfInterest. Screen.findActive must return a screen, because its result is dereferenced
    // directly.
    ObjectOfInterest.defaultWidth( BackgroundService.getBackendConnection().getPois( screen.getLocation(), screen.getProperties() ) );
  }

  private void setupViews()
  {
    View quitBtn = findViewById( ViewIds.btnCloseFrame );
    quitBtn.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        finish();
      }
    } );

    WebView view = (WebView) findViewById( ViewIds.aboutWebView );
    String htmlContent = AppHelper.getStringRes( ResourceIds.about_lbs_generic );
    // The HTML comes from a string resource, and the literal base URL "relative" is what relative
    // references in it resolve against.
    view.loadDataWithBaseURL( "relative", htmlContent, "text/html", "UTF-8", null );

    View btnFacebook = findViewById( ViewIds.facebookButton );
    String facebookURL = AppHelper.getStringRes( ResourceIds.about_facebook_url );
    // An absent or empty URL resource hides the button with GONE, so it takes no layout space.
    if ( facebookURL == null || facebookURL.isEmpty() )
    {
      btnFacebook.setVisibility( View.GONE );
    }
    else
    {
      btnFacebook.setVisibility( View.VISIBLE );
      btnFacebook.setClickable( true );
      btnFacebook.setOnClickListener( new View.OnClickListener()
      {
        private String link = null;

        @Override
        public void onClick( View v )
        {
          AppHelper.openUrl( link );
        }

        // Stores the URL and returns the listener itself, so the link is set in the same
        // expression that creates the listener.
        public View.OnClickListener init( String link )
        {
          this.link = link;
          return this;
        }

      }.init( facebookURL ) );
    }

    TextView manualView = (TextView) findViewById( ViewIds.manual );
    manualView.setMovementMethod( LinkMovementMethod.getInstance() );

    TextView privacyPolicy = (TextView) findViewById( ViewIds.privacy_policy );
    privacyPolicy.setMovementMethod( LinkMovementMethod.getInstance() );

    TextView identificationTextView = (TextView) findViewById( ViewIds.appIdentificationString );
    identificationTextView.setText( AppHelper.getAppInfoString( true ) );
    identificationTextView.setClickable( true );
    identificationTextView.setOnClickListener( new View.OnClickListener()
    {

      @Override
      public void onClick( View v )
      {
        String info = AppHelper.getAppInfoString( false );
        SpannableString dialogContent = new SpannableString( info );
        Linkify.addLinks( dialogContent, Linkify.EMAIL_ADDRESSES );
        // The Close button needs no code, because an AlertDialog button dismisses the dialog after
        // its listener returns.
        AlertDialog ad = new AlertDialog.Builder( AboutActivity.this ).setCancelable( true ).setTitle( "App identification" )
            .setMessage( dialogContent ).setPositiveButton( "Close", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                // close dialog
              }
            } ).create();
        ad.show();

        // Make the textview clickable. Must be called after show()
        ((TextView) ad.findViewById( android.R.id.message )).setMovementMethod( android.text.method.LinkMovementMethod.getInstance() );
      }
    } );

    View mainLayout = findViewById( ViewIds.aboutLayout );
    // Clickable matters here. The touch listener returns the detector's result, which is false for
    // the down event, so the view's own handling must consume the down event for the later move
    // and up events, and thus the fling, to arrive.
    mainLayout.setClickable( true );
    final GestureDetector listener = new GestureDetector( new AboutGestureListener( this ) );
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {

      @Override
      public boolean onTouch( View view, MotionEvent eventData )
      {
        return listener.onTouchEvent( eventData );
      }
    };
    mainLayout.setOnTouchListener( touchListener );
  }
}
