package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.PositioningActivity;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;

/** Activity which shows the app splash screen at app start and initializes the next activity.
 */
public class LaunchSplashscreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
// Receives the result of the storage permission request.
{
	/** Logging identifier. */
	public static final String LOG_TAG = LaunchSplashscreen.class.getSimpleName();

	/** The request code used to start activity for reading the terms. */
	public static final int TERMS_REQUEST_CODE = AppHelper.nextId();

	/** The minimum time in milliseconds the splash screen is to be shown. */
	 //only waited for if initialization is faster
	static int SPLASH_DELAY_MS = 600;


	/**
	 * Called when the activity is starting.
	 * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// If this was launched as an alternative Intent in the middle of
		// BELTAVIO, just go back to that app.
		if (!isTaskRoot()) {
		    // A launcher intent that reaches a non-root instance means the task is already
		    // running. Finishing here brings back the existing screen instead of restarting.
		    Intent intent = this.getIntent();
		    String action = intent.getAction();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
			    && Intent.ACTION_MAIN.equals(action) )
		    {
				Log.w(LOG_TAG, "App already open in some state, so don't start from scratch and use current state.");
		        // Don't react to a main Intent on an already running app.
				finish();
				// Returning early skips setup, so AppHelper.setup is never run a second time for
				// this duplicate instance.
				return;
		    }
		}

		setContentView(Layouts.beltavio_appyourpassion_launch_splash);

		// AppHelper must be set up before any getStringRes, getBooleanPref or permission call
		// below.
		AppHelper.setup(this, getString(ResourceIds.spot_app_name),
							getString(ResourceIds.spot_app_data_folder_name),
							getString(ResourceIds.app_base64_key),
							getString(ResourceIds.app_expansion_file_1_app_version),
							getString(ResourceIds.app_expansion_file_1_size_bytes),
							getString(ResourceIds.app_expansion_file_2_app_version),
							getString(ResourceIds.app_expansion_file_2_size_bytes));

		checkStoragePermission();
	}

	/** Check if DB storage access is possible (only important for newer Android installations).
	 */
	private void checkStoragePermission(){
		// Before API 23 there is no runtime permission prompt. If checkPermission returns false, a
		// request is shown and onRequestPermissionsResult re-enters this method.
		if(Build.VERSION.SDK_INT < 23 || AppHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true, PositioningActivity.PERMISSION_REQUEST_CODE, null)){
			checkTermsAndProceed();
		}
	}


	/** Ask user to accept (or neglect) the terms of use, if needed.
	 * Return to splash screen to do so.
	 * Check for download of expansions if present.
	 */
	private void checkTermsAndProceed()
	{
		String termsFilename = AppHelper.getStringRes(ResourceIds.app_terms_of_use_asset_filename);
		boolean showTerms = false;
		// A null or empty filename means no terms screen is configured, so the terms step is
		// skipped.
		if (termsFilename != null && !termsFilename.isEmpty()) showTerms = true;
		
		Boolean termsAcceptedBoxed = AppHelper.getBooleanPref(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER);
		boolean termsAccepted = false;
		// A missing preference counts as not accepted, so the terms are shown on first run.
		if (termsAcceptedBoxed != null) termsAccepted = termsAcceptedBoxed.booleanValue(); 
		
		if (showTerms && !termsAccepted) {
			android.content.Intent intent = new android.content.Intent(AppHelper.getContext(), AppTermsOfUseActivity.class);
			intent.putExtra("terms_asset_filename_intent_extra_key", termsFilename);
			// The result comes back in onActivityResult with TERMS_REQUEST_CODE, which must differ
			// from REQUEST_EXPANSION_DOWNLOAD.
			startActivityForResult(intent, TERMS_REQUEST_CODE);
		}
		else if(!DatabaseManager.requestExpansionDownload()) // startActivityForResult() is called here too! if needed.
		{
			// Reached only when no expansion download was started; otherwise onActivityResult
			// continues the flow.
			waitAndLaunch();
		}
	}

	/** Launches the next activity, but after the splash screen was shown for a short time and when all initialization has completed.
	 */
	private void waitAndLaunch()
	{
		// The start time is taken before the background work, so the splash delay covers database
		// initialization too.
		final long startTime = System.currentTimeMillis();
		// The handler is created on the UI thread, so the delayed runnable later runs on the UI
		// thread.
		final Handler handler = new Handler();
		// Launch background work as soon as possible.
		AppHelper.runBackgroundTask(new Runnable()
		{
			public void run()
			{
				DatabaseManager.initializeDatabases();

				final int dbCount = DatabaseManager.getInternalDbEntries().size();
				final boolean onlyLbsContentAccess = ConfigRegistry.getConfig("General").getBoolean("allow_internal_db_only_app", false);
				long processingTime = System.currentTimeMillis() - startTime;

				// Delay UI thread if necessary, to show the splash screen for a while.
				long delay = 0;
				// The total splash time is at least SPLASH_DELAY_MS. For example, 250 ms of
				// processing gives a further delay of 350 ms; 800 ms gives no delay.
				if (processingTime < SPLASH_DELAY_MS)
					delay = SPLASH_DELAY_MS - processingTime;

				Runnable runnable = new Runnable()
				{
					public void run()
					{
						// The generic app is chosen only when internal-only access is configured
						// and at most one internal database exists.
						if (onlyLbsContentAccess && dbCount <= 1) {
							launchGenericApp();
						}
						else {
							launchBeltavioLauncher();
						}
						// finish removes the splash screen from the back stack, so Back does not
						// return to it.
						finish();
					}
				};
				handler.postDelayed(runnable, delay);
			}
		});
	}

	/**
	 * Starts the initial BELTAVIO activity.
	 */
	public void launchBeltavioLauncher()
	{
		startActivity(new Intent(getApplicationContext(), BELTAVIOLbsAppLauncher.class));
	}

	/**
	 * Starts the initial generic LBS content access activity.
	 */
	final void launchGenericApp()
	{
		startActivity(new Intent(getApplicationContext(), GenericLbsApp.class));
	}

	/**
	 * Result of the data expansion download requested by
	 * DatabaseManager.requestExpansionDownload() or of the terms of use activity.
	 */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == DatabaseManager.REQUEST_EXPANSION_DOWNLOAD)
        {
			// Missing expansion files after an OK result still end the app, because there is no
			// data to launch with.
			if (resultCode == RESULT_OK && AppHelper.areExpansionFilesAvailable())
			{
				waitAndLaunch();
			} else {
				finish();
			}
        }
        else if(requestCode == TERMS_REQUEST_CODE)
        {
			boolean accepted = (resultCode == Activity.RESULT_OK);
			// The choice is stored either way; a refusal saves false, so the terms are shown again
			// on the next start.
			AppHelper.setBooleanPref(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, accepted);
			if (accepted) {
				if (!DatabaseManager.requestExpansionDownload()) // startActivityForResult() is called here too! if needed.
				{
					waitAndLaunch();
				}
			}
			else {
				finish();
			}
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == PositioningActivity.PERMISSION_REQUEST_CODE) {
			// An empty result array means the request was cancelled, which is treated as a denial.
			// On grant, the permission is checked again before continuing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkStoragePermission();
			}
			else {
				finish();
			}
		}
	}

}
