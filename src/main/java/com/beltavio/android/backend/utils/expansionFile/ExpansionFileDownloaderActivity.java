package com.beltavio.android.backend.utils.expansionFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltavio.android.backend.IdResources;
import com.beltavio.android.backend.LayoutResources;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

/**
 * This activity is used whenever the expansion files are missing. It asks the
 * user whether to download them and shows the download progress.
 */
public class ExpansionFileDownloaderActivity extends Activity implements
	IDownloaderClient {
    /**
     * This threshold is never read.
     */
    private static final float PROGRESS_THRESHOLD = 0.005f;
    private static final String TAG = "LVLDownloader";
    // //////////////////////////////////////////////////////
    // Component Views
    // //////////////////////////////////////////////////////
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView progressFractionText;
    private TextView progressPercentText;
    private TextView averageSpeedText;
    private TextView timeRemainingText;
    private View dashboardView;
    /**
     * Package-private so the anonymous click listeners can reach it.
     */
    View cellularApprovalView;
    private Button pauseButton;
    private Button cancelButton;
    private Button wifiSettingsButton;
    // //////////////////////////////////////////////////////
    // Component Data
    // //////////////////////////////////////////////////////
    /**
     * Is this download paused (or pausing)? If it is true, show a "resume"
     * button, otherwise show a "pause" button.
     */
    boolean paused;
    /**
     * Starts at 0, so a first state equal to 0 does not update the status text.
     */
    private int currentState;

    // //////////////////////////////////////////////////////
    // Service Data
    // //////////////////////////////////////////////////////
    IDownloaderService downloaderService;
    private IStub downloaderStub;
    /**
     * Set in onDestroy and read nowhere else.
     */
    private boolean destroyed;

    /**
     * Updates the UI with a specific downloadState from IDownloaderService.
     * 
     * @param newState
     *            the value of the current state enum found in
     *            {@link com.google.android.vending.expansion.downloader.IDownloaderClient}
     */
    private void setDownloadState(int newState) {
	// The status text is only rewritten when the state actually changes.
	if (currentState != newState) {
	    currentState = newState;
	    statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
	}
    }

    /**
     * This is used to set the UI state to "paused" or "not paused", signifying
     * whether the current download is or is not paused.
     * 
     * @param paused
     *            Whether the download is paused or not.
     */
    private void setPaused(boolean paused) {
	this.paused = paused;
	int stringResourceID = (paused) ? StringResources.text_button_resume
		: StringResources.text_button_pause;
	pauseButton.setText(stringResourceID);
    }

    /**
     * whether or not the user approved the download. This is set by the
     * dialog in {@link #showDownloadDialog}
     */
    volatile Boolean downloadApproved = null;

    /**
     * Connects the service stub and sets up the views and their listeners.
     */
    private void initViews() {
	// connect with service stub
	downloaderStub = DownloaderClientMarshaller.CreateStub(this,
		ExpansionFileDownloaderService.class);

	// Display the file names and download progress.
	setContentView(LayoutResources.expansion_file_downloader);
	progressBar = (ProgressBar) findViewById(IdResources.progressBar);
	statusText = (TextView) findViewById(IdResources.statusText);
	progressFractionText = (TextView) findViewById(IdResources.progressAsFraction);
	progressPercentText = (TextView) findViewById(IdResources.progressAsPercentage);
	averageSpeedText = (TextView) findViewById(IdResources.progressAverageSpeed);
	timeRemainingText = (TextView) findViewById(IdResources.progressTimeRemaining);
	dashboardView = findViewById(IdResources.downloaderDashboard);
	cellularApprovalView = findViewById(IdResources.approveCellular);
	pauseButton = (Button) findViewById(IdResources.pauseButton);
	cancelButton = (Button) findViewById(IdResources.cancelButton);
	wifiSettingsButton = (Button) findViewById(IdResources.wifiSettingsButton);
	pauseButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (paused) {
		    // downloaderService is null until onServiceConnected; a click before that throws
		    // NullPointerException.
		    downloaderService.requestContinueDownload();
		} else {
		    downloaderService.requestPauseDownload();
		}
		// The label flips at once, without waiting for the service to confirm.
		setPaused(!paused);
	    }
	});
	cancelButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		showExitDialog();
	    }

	});
	wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	    }
	});

	Button resumeOnCell = (Button) findViewById(IdResources.resumeOverCellular);
	resumeOnCell.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Allows downloading over cellular before continuing, then hides the prompt.
		downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		downloaderService.requestContinueDownload();
		cellularApprovalView.setVisibility(View.GONE);
	    }
	});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Touches outside the window cannot close the activity, so a dialog button has to end it.
	setFinishOnTouchOutside(false);
	initViews();

	if (!AppHelper.areExpansionFilesAvailable()) {
	    // need to download
	    // first, pause any existing download if there is one
	    // and then ask the user if he wants to download
	    downloadApproved = null;
	    // Display download dialog
	    showDownloadDialog(AppHelper.getMainExpansionFile().fileSize
		    + AppHelper.getPatchExpansionFile().fileSize);
	    
	    // waits for the user's answer and finishes when the
	    // download is declined
	    Thread approveDownloadThread = new Thread(new Runnable() {

		@Override
		public void run() {
		    // It holds the activity monitor, so wait() releases it and notifyAll from the dialog
		    // wakes it.
		    synchronized (ExpansionFileDownloaderActivity.this) {

			// The loop also handles spurious wakeups by waiting again while no answer is set.
			while (downloadApproved == null) {
			    try {
				ExpansionFileDownloaderActivity.this.wait();
			    } catch (InterruptedException e) {
				e.printStackTrace();
			    }
			    // Auto-unboxing; this is reached only after a wakeup, when the value is no longer
			    // null.
			    if (downloadApproved == false) {
				// Handed to the main thread, as finishAndPause updates the pause button.
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
					finishAndPause();
				    }
				});
			    }
			}
		    }
		}

	    });
	    // As a daemon, the thread does not keep the process alive if it is still waiting.
	    approveDownloadThread.setDaemon(true);
	    approveDownloadThread.start();

	    // try to start the download service, with a pending intent
	    // recreated from the provided intent
	    try {
		Intent notifierIntent = getIntent();
		// recreate an intent to this activity, to which
		// we set the old categories and actions
		Intent intentToLaunchThisActivityFromNotification = new Intent(
			this, this.getClass());
		// CLEAR_TOP brings back an existing instance instead of stacking a new one when the
		// notification is tapped.
		intentToLaunchThisActivityFromNotification
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// try to set the action
		intentToLaunchThisActivityFromNotification.setAction(notifierIntent
			.getAction());

		// getCategories returns null when the intent has no categories.
		if (notifierIntent.getCategories() != null) {
		    for (String category : notifierIntent.getCategories()) {
			intentToLaunchThisActivityFromNotification
				.addCategory(category);
		    }
		}
		// Build PendingIntent used to open this activity from
		// Notification
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
			intentToLaunchThisActivityFromNotification,
			PendingIntent.FLAG_UPDATE_CURRENT);
		// Request to start the download
		int startResult = DownloaderClientMarshaller
			.startDownloadServiceIfRequired(this, pendingIntent,
				ExpansionFileDownloaderService.class);

		// The views are inflated again only when the service reports that a download is needed.
		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
		    // a download was started, set up the views again
		    initViews();
		}
	    } catch (PackageManager.NameNotFoundException e) {
		Log.e(TAG, "Cannot find own package! MAYDAY!");
		e.printStackTrace();
	    }

	} else { // download files present
	    // The files are already present, so the activity ends with RESULT_OK right away.
	    finishAndPause();
	}
    }

    /**
     * pauses the download if the service is connected and finishes the
     * activity with RESULT_OK
     */
    final void finishAndPause() {
	// pause the download
	if (downloaderService != null) {
	    downloaderService.requestPauseDownload();
	    setPaused(true);
	}
	// RESULT_OK is returned both when the download finishes and when the user declines or quits.
	setResult(Activity.RESULT_OK, getIntent());
	finish();
    }

    @Override
    protected void onStart() {
	// The stub exists only after initViews; it is connected in onStart and disconnected in onStop,
	// so the two calls stay paired.
	if (null != downloaderStub) {
	    downloaderStub.connect(this);
	}
	super.onStart();
    }

    @Override
    protected void onStop() {
	if (null != downloaderStub) {
	    downloaderStub.disconnect(this);
	}
	super.onStop();
    }

    // this is called when we go into the background
    @Override
    protected void onPause() {
	// RESULT_OK is set whenever the activity goes into the background.
	setResult(Activity.RESULT_OK, getIntent());
	super.onPause();
    }

    @Override
    public void onServiceConnected(Messenger m) {
	downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
	downloaderService.onClientUpdated(downloaderStub.getMessenger());
	// Until the user agrees, a download the service resumes on its own is paused again.
	if(downloadApproved == null) 
		pauseDownload(); // stay paused until the user has decided
    }

    @Override
    public void onDownloadStateChanged(int newState) {
	setDownloadState(newState);
	boolean showDashboard = true;
	boolean showCellAlert = false;
	boolean indeterminate = true;
	// Local variable hiding the field; setPaused at the end writes the field.
	boolean paused = true;
	switch (newState) {
	case IDownloaderClient.STATE_IDLE:
	    paused = false;
	    showDashboard = true;
	    indeterminate = true;
	    break;

	case IDownloaderClient.STATE_DOWNLOADING:
	    paused = false;
	    showDashboard = true;
	    indeterminate = false;
	    break;

	case IDownloaderClient.STATE_FETCHING_URL:
	case IDownloaderClient.STATE_CONNECTING:
	    paused = false;
	    showDashboard = true;
	    indeterminate = true;
	    break;

	case IDownloaderClient.STATE_COMPLETED:
	    // Finishes and returns without updating any views.
	    finishAndPause();
	    return;

	// The default case sits in the middle, but switch order does not matter; unlisted states show
	// as paused and indeterminate.
	default:
	    paused = true;
	    indeterminate = true;
	    showDashboard = true;
	    break;

	case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
	case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
	    showDashboard = false;
	    paused = true;
	    indeterminate = false;
	    showCellAlert = true;
	    break;

	case IDownloaderClient.STATE_FAILED_UNLICENSED:
	case IDownloaderClient.STATE_FAILED_FETCHING_URL:
	case IDownloaderClient.STATE_FAILED_CANCELED:
	case IDownloaderClient.STATE_FAILED:
	    showDashboard = false;
	    paused = true;
	    indeterminate = false;
	    break;

	// The dashboard stays visible because showDashboard keeps its starting value true.
	case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
	    paused = true;
	    indeterminate = false;
	    break;

	case IDownloaderClient.STATE_PAUSED_ROAMING:
	case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
	    paused = true;
	    indeterminate = false;
	    break;
	}

	int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
	// Visibility is only set when it changes, which avoids extra layout passes.
	if (dashboardView.getVisibility() != newDashboardVisibility) {
	    dashboardView.setVisibility(newDashboardVisibility);
	}
	int cellVisibility = showCellAlert ? View.VISIBLE : View.GONE;
	if (cellularApprovalView.getVisibility() != cellVisibility) {
	    cellularApprovalView.setVisibility(cellVisibility);
	}

	progressBar.setIndeterminate(indeterminate);
	setPaused(paused);
    }

    /**
     * pause and set the paused flag
     */
    private void pauseDownload() {
	if (downloaderService != null) {
	    downloaderService.requestPauseDownload();
	    setPaused(true);
	}
    }

    /** resume and reset the paused flag */
    final void resumeDownload() {
	if (downloaderService != null) {
	    downloaderService.requestContinueDownload();
	    setPaused(false);
	}
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
	averageSpeedText.setText(getString(
		StringResources.kilobytes_per_second,
		Helpers.getSpeedString(progress.mCurrentSpeed)));
	timeRemainingText.setText(getString(
		StringResources.time_remaining,
		Helpers.getTimeRemaining(progress.mTimeRemaining)));

	// Assigns the field to itself; it has no effect.
	progress.mOverallTotal = progress.mOverallTotal;
	// Both values are shifted right by 8 (divided by 256) so byte counts fit in int. For example,
	// 1 GiB becomes 4,194,304.
	progressBar.setMax((int) (progress.mOverallTotal >> 8));
	progressBar.setProgress((int) (progress.mOverallProgress >> 8));
	// Integer percent, for example 512 of 2048 gives 25%. A total of 0 throws ArithmeticException.
	progressPercentText.setText(Long.toString(progress.mOverallProgress
		* 100
		/ progress.mOverallTotal)
		+ "%");
	progressFractionText.setText(Helpers.getDownloadProgressString(
		progress.mOverallProgress, progress.mOverallTotal));
    }

    @Override
    protected void onDestroy() {
	this.destroyed = true;
	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
	showExitDialog();
    }

    /**
     * Creates a dialog box asking the user whether to download the
     * additional resources now. Choose OK to start the download, Cancel
     * to finish this activity
     * 
     * @param totalDownloadSize
     *            Total size of this download
     */
    private void showDownloadDialog(double totalDownloadSize) {
	// as a first step, pause the current download
	pauseDownload();
	AlertDialog.Builder alert = AppHelper.createAlertDialogBuilder((Context) this);
	alert.setTitle(getString(StringResources.the_app_needs_additional_resources));
	
	// Get the total size of the expansion files already present
	long totalSize = 0L;
	// totalSize is computed here but never used in the message.
	String[] paths = AppHelper.getExpansionFilePaths(AppHelper.getContext(),
		AppHelper.getMainExpansionFile().fileVersion, AppHelper.getPatchExpansionFile().fileVersion);
	for(String s : paths) {
		File file = new File(s);
		if(file.isFile())
			totalSize += file.length();
	}
	
	alert.setMessage(getString(StringResources.do_you_want_to_download_now));

	alert.setPositiveButton(getString(StringResources.ok),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			// User clicked OK.
			// send signal to other thread
			synchronized (ExpansionFileDownloaderActivity.this) {
			    // Runs while holding the monitor, so the waiting thread sees the answer only after
			    // notifyAll and once the lock is released.
			    downloadApproved = true;
			    resumeDownload();
			    ExpansionFileDownloaderActivity.this.notifyAll();
			}
		    }
		});

	alert.setNegativeButton(getString(StringResources.cancel),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			synchronized (ExpansionFileDownloaderActivity.this) {
			    // Taking the same monitor twice is harmless because Java monitors are reentrant.
			    synchronized (ExpansionFileDownloaderActivity.this) {
				downloadApproved = false;
				ExpansionFileDownloaderActivity.this.notifyAll();
			    }
			    // The waiting thread also posts finishAndPause to the main thread when it sees false,
			    // so finish can run twice.
			    finishAndPause();
			}
		    }
		});
	alert.show();
    }

    /**
     * Creates a dialog box asking the user whether to quit. Choose OK to
     * finish this activity, Cancel to resume an approved download
     */
    final void showExitDialog() {
	// as a first step, pause the current download
	pauseDownload();
	AlertDialog.Builder alert = AppHelper.createAlertDialogBuilder((Context) this);
	alert.setTitle(getString(StringResources.exit_app));
	alert.setMessage(getString(StringResources.do_you_want_to_quit));
	alert.setPositiveButton(getString(StringResources.ok),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			// User clicked OK.
			finishAndPause();
		    }
		});

	alert.setNegativeButton(getString(StringResources.cancel),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			synchronized (ExpansionFileDownloaderActivity.this) {
			    // Resumes only an approved download; none is resumed while the download dialog
			    // is unanswered.
			    if (Boolean.TRUE.equals(downloadApproved)) {
				resumeDownload();
			    }
			}
		    }
		});
	alert.show();
    }
}
