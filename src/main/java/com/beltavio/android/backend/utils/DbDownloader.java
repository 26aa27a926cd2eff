/*
 * Downloads one .h2.db database file, described by a string in the launching intent's extras, over
 * HTTP or FTP, and shows its progress. On the first start, onStart calls resolveDownloadInfo,
 * which parses the string, writes server, port, folder, filename and credentials into the extras,
 * asks for an FTP password if needed and calls startDownload. startDownload keeps the target
 * inside the save folder, asks before overwriting, then starts an FTP handler or a background HTTP
 * download, both reporting through onReport and onStatus. finishWithResult returns the updated
 * extras as the activity result and deletes the partial file on failure.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ixdavan.bauinf.comm.TelemetryListener;
import at.ixdavan.bauinf.comm.TransferHandler;
import at.ixdavan.bauinf.comm.ftp.FtpConnectioHandler;
import at.ixdavan.bauinf.comm.ftp.FtpConnectionInfo;
import com.beltavio.android.backend.IdResources;
import com.beltavio.android.backend.LayoutResources;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.sync.HttpDownloader;
import com.beltavio.android.backend.utils.Preferences.Keys;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Activity that downloads a database file via HTTP or FTP and shows the
 * download progress.
 */
public class DbDownloader extends Activity implements TelemetryListener {
	/**
	 * Keys of the intent extras: downloadDataKey and saveFolderKey are read as input, while the
	 * rest are written by resolveDownloadInfo, showErrorDialog and onBackPressed and handed back
	 * in the result intent.
	 */
	public static final String downloadDataKey = "download_data_string";
	public static final String serverAddressKey = "server_address";
	public static final String portKey = "port";
	public static final String downloadFolderKey = "download_folder_path";
	public static final String saveFolderKey = "save_folder_path";
	public static final String downloadFilenameKey = "download_filename";
	public static final String usernameKey = "username";
	public static final String passwordKey = "password";
	public static final String downloadAbortedKey = "download_was_user_aborted";
	public static final String connectionErrorKey = "connection_error";
	static final String logTag = DbDownloader.class.getSimpleName();
	ProgressBar progressBar;
	TextView fractionText;
	TextView percentageText;
	/**
	 * The launch extras, changed in place and returned whole by finishWithResult.
	 */
	Bundle extras = null;
	private Button cancelButton;
	private TextView statusText;
	/**
	 * Written from the HTTP background task and from onStatus; decides RESULT_OK and whether the
	 * target file is deleted.
	 */
	boolean succeeded = false;
	private TransferHandler ftpHandler = null;
	HttpDownloader httpDownloader = null;
	File downloadFile = null;
	/**
	 * Stays true until onStart has resolved the download info once; finishWithResult sets it back,
	 * so a later onStatus finishes at once instead of showing an error dialog.
	 */
	private boolean startPending = true;
	/**
	 * True between onStart and onStop; error dialogs are only shown while it is set.
	 */
	private boolean visible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startPending = true;
		extras = getIntent().getExtras();
	}

	@Override
	protected void onStart() {
		visible = true;
		super.onStart();
		// The layout is built on every start, so the views are bound again after the activity was
		// stopped and restarted.
		setupLayout();
		if (startPending) {
			startPending = false;
			resolveDownloadInfo();
		}
	}

	/**
	 * Inflates the downloader layout, hides the speed, time, cellular, pause and wifi controls,
	 * and resets the progress display. startDownload calls it again once downloadFile is known, so
	 * the status line can show the database name.
	 */
	private void setupLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Keeps a touch outside the window from finishing the activity during a download.
			setFinishOnTouchOutside(false);
		}
		setContentView(LayoutResources.expansion_file_downloader);
		progressBar = (ProgressBar) this.findViewById(IdResources.progressBar);
		statusText = (TextView) this.findViewById(IdResources.statusText);
		if (downloadFile != null) {
			String customAppName = AppHelper.getCachedAppName(downloadFile.getName());
			// Without a cached name the suffix is stripped, e.g. 'plant.h2.db' becomes 'plant'.
			String appName = customAppName != null ? customAppName : downloadFile.getName().replace(".h2.db", "");
			statusText.setText("Downloading...\n" + appName);
		}

		fractionText = (TextView) this.findViewById(IdResources.progressAsFraction);
		percentageText = (TextView) this.findViewById(IdResources.progressAsPercentage);
		cancelButton = (Button) this.findViewById(IdResources.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel behaves like the back button: the download is marked as user-aborted and
				// the aborted dialog is shown.
				onBackPressed();
			}
		});
		this.findViewById(IdResources.progressAverageSpeed).setVisibility(View.GONE);
		this.findViewById(IdResources.progressTimeRemaining).setVisibility(View.GONE);
		this.findViewById(IdResources.approveCellular).setVisibility(View.GONE);
		this.findViewById(IdResources.pauseButton).setVisibility(View.GONE);
		this.findViewById(IdResources.wifiSettingsButton).setVisibility(View.GONE);
		// Zero totals make the percentage text show the connecting message instead of dividing by
		// zero.
		this.onReport(0, 0, 0, 0, 0);
	}

	/**
	 * FTP is used when ftpInfo is given, otherwise the url. The suffix is added when missing, e.g.
	 * 'plant' becomes 'plant.h2.db'.
	 */
	final void startDownload(String saveDir, String filename, FtpConnectionInfo ftpInfo, URL url) {
		if (!filename.endsWith(".h2.db"))
			filename += ".h2.db";
		final File downloadTarget = new File(saveDir, filename);
		// The filename comes from the parsed download data, so one such as '../x.h2.db' that
		// resolves outside saveDir ends the activity as a failure.
		if (!isInsideFolder(saveDir, downloadTarget)) {
			Log.e(logTag, "Download target is not inside the save folder: " + filename);
			succeeded = false;
			finishWithResult();
			return;
		}
		downloadTarget.getParentFile().mkdirs();
		// Set before setupLayout so the status line shows the database name.
		downloadFile = downloadTarget;
		setupLayout();
		// An existing file is only replaced after the user confirms; OK clears its cached app
		// name, calls setDbIconLoaded for it, deletes it and then starts the download.
		if (downloadTarget.exists()) {
			AlertDialog.Builder alertBuilder = AppHelper.createAlertDialogBuilder(this);
			alertBuilder.setTitle(getString(StringResources.database_already_exists));
			alertBuilder.setMessage(getString(StringResources.ask_override_existing_database) + ": " + filename);
			alertBuilder.setPositiveButton(getString(StringResources.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String filename = downloadTarget.getName();
					AppHelper.clearCachedAppName(filename);
					AppHelper.setDbIconLoaded(filename);
					downloadTarget.delete();
					if (ftpInfo != null)
						startFtpDownload(downloadTarget, ftpInfo);
					else if (url != null)
						startHttpDownload(downloadTarget, url);
				}
			});
			alertBuilder.setNegativeButton(getString(StringResources.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Clearing downloadFile before the cancel listener runs finishWithResult keeps
					// the existing database from being deleted.
					downloadFile = null;
					dialog.cancel();
				}
			});
			AlertDialog dialog = alertBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Also reached by touching outside the dialog; with downloadFile null the
					// existing file survives the failed result.
					downloadFile = null;
					finishWithResult();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
				}
			});
			dialog.show();
		} else if (ftpInfo != null) {
			startFtpDownload(downloadTarget, ftpInfo);
		} else if (url != null) {
			startHttpDownload(downloadTarget, url);
		}

	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
	 * check. The trailing separator stops a sibling like '/data/dbs2' from matching '/data/dbs'.
	 * An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder, ".").getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Tries HTTP first and then FTP; an http or https URL wins, with the URL string as server
	 * address and an empty username, otherwise the FTP host, folder, file name and username are
	 * used. All values go into extras before any dialog, then it reports incomplete settings,
	 * starts the HTTP download directly, or prompts for the FTP password.
	 */
	private void resolveDownloadInfo() {
		final String saveDir = extras.getString(saveFolderKey);
		final String downloadDataString = extras.getString(downloadDataKey);

		URL url = null;
		String filename = null;

		/* check if HTTP info */
		try {
			Log.i(logTag, "Checking if HTTP server download info");
			url = new URL(downloadDataString);
			if (!url.getProtocol().startsWith("http")) {
				url = null;
			} else {
				try {
					String path = url.getPath();
					if (!path.endsWith(".h2.db"))
						path += ".h2.db";
					// The path is decoded to get the local filename; the URL is rebuilt from the
					// decoded path, so the multi-argument URI constructor quotes it only once.
					String decodedPath = URLDecoder.decode(path, "UTF-8");
					// The filename is the last decoded segment, e.g. '/db/My%20Plant' becomes
					// '/db/My%20Plant.h2.db', decodes to '/db/My Plant.h2.db' and gives 'My
					// Plant.h2.db'; the request URL then also ends in .h2.db.
					filename = decodedPath.substring(decodedPath.lastIndexOf('/') + 1);
					url = new URL((new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), decodedPath,
							url.getQuery(), url.getRef())).toString());
				} catch (URISyntaxException | MalformedURLException | UnsupportedEncodingException e) {
					// keep the URL as given
				}
			}
		} catch (MalformedURLException e) {
			// A string that is not a URL at all goes on to FTP parsing.
			url = null;
			filename = null;
		}

		Log.i(logTag, (url == null ? "No " : "") + "HTTP server download info found in: " + downloadDataString);

		/* check for FTP connection info */

		Log.i(logTag, "Checking if FTP server download");
		// The parser runs even when a URL was found; its port, folder and password are still
		// stored in extras.
		FtpConnectionInfo ftpInfo = FtpConnectioHandler.parseConnectionInfo(downloadDataString);
		String host = ftpInfo.getHost();
		Log.i(logTag, (host == null ? "No " : "") + "FTP server download info found in: " + downloadDataString);

		// serverAddressKey holds either the full URL or the FTP host.
		host = (url == null ? host : url.toString());
		extras.putString(serverAddressKey, host);
		int port = ftpInfo.getPort();
		extras.putInt(portKey, port);
		String path = ftpInfo.getFolder();
		extras.putString(downloadFolderKey, path);
		filename = (url == null ? ftpInfo.getFileName() : filename);
		extras.putString(downloadFilenameKey, filename);
		// Empty for HTTP, so the null check below can only fail on a missing FTP username.
		String username = (url != null ? "" : ftpInfo.getUsername());
		extras.putString(usernameKey, username);
		String password = ftpInfo.getPassword();
		extras.putString(passwordKey, password);

		// Reset for this run; onBackPressed sets it to true.
		extras.putBoolean(downloadAbortedKey, false);

		AlertDialog.Builder alertBuilder = AppHelper.createAlertDialogBuilder(this);
		// When any of host, filename or username is null the download data is treated as
		// unusable.
		if (host == null || filename == null || username == null) {
			alertBuilder.setTitle(getString(StringResources.app_name_downloader));
			alertBuilder.setMessage(getString(StringResources.error_downloading) + ": "
					+ getString(StringResources.incomplete_download_settings));
			alertBuilder.setPositiveButton(getString(StringResources.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog dialog = alertBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					finishWithResult();
				}
			});
			dialog.show();
		} else if (url != null) {
			startDownload(saveDir, filename, null, url);
		} else {
			/* Prompt user for the FTP password */
			alertBuilder.setTitle(getString(StringResources.scan_download_qr_string));

			String message = getString(StringResources.appyourpassion_username) + ": " + username + "\n"
					+ getString(StringResources.appyourpassion_password) + ": ";
			alertBuilder.setMessage(message);
			final String login = username;
			final FtpConnectionInfo finalFtpInfo = ftpInfo;
			final String finalsaveDir = saveDir;
			final String finalfilename = filename;

			final EditText passwordInput = new EditText(this);
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordInput.setSelection(passwordInput.getText().length());
			passwordInput.setHint(getString(StringResources.enter_password_here));
			// The saved password is prefilled only when the saved login matches this username;
			// otherwise the password from the download string is used, or an empty one.
			if (username.equals(AppHelper.getStringPref(Keys.SERVER_LOGIN)))
				password = AppHelper.getStringPref(Keys.SERVER_PASSWORD);
			else if (password == null)
				password = "";
			passwordInput.setText(password);
			alertBuilder.setView(passwordInput);
			alertBuilder.setPositiveButton(getString(StringResources.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String password = passwordInput.getText().toString();
					// The entered login and password are saved before the download starts, whether
					// or not the server accepts them.
					AppHelper.setStringPref(Keys.SERVER_LOGIN, login);
					AppHelper.setStringPref(Keys.SERVER_PASSWORD, password);
					finalFtpInfo.setPassword(password);
					extras.putString(passwordKey, password);
					startDownload(finalsaveDir, finalfilename, finalFtpInfo, null);
				}
			});
			alertBuilder.setNegativeButton(StringResources.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = alertBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			// Cancelling the prompt, by button or by touching outside, ends as a user abort
			// through onBackPressed.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					onBackPressed();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
				}
			});
			dialog.show();
		}

	}

	/**
	 * May be called off the UI thread by the transfer code, so views are updated on the UI thread.
	 * Byte counts are shifted right by 8 so they fit the ProgressBar's int range, e.g. 1,048,576
	 * bytes becomes 4096.
	 */
	@Override
	public void onReport(long bytesDownloaded, long bytesTotal, int percentage, int kilobytesPerSecond,
			int secondsRemaining) {
		Log.i(logTag, "New DbDownload progress: " + percentage + "% (" + bytesDownloaded + " of " + bytesTotal
				+ " Bytes)");

		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setMax((int) (bytesTotal >> 8));
				progressBar.setProgress((int) (bytesDownloaded >> 8));
				// Example: 512 of 2048 bytes shows '25%'; a total of 0 shows the connecting text.
				percentageText.setText((bytesTotal > 0) ? Long.toString((bytesDownloaded * 100l / bytesTotal)) + "%"
						: getString(StringResources.connecting_to_server) + "...");
				fractionText.setText(Helpers.getDownloadProgressString(bytesDownloaded, bytesTotal));
			}
		});
	}

	/**
	 * Final callback of a transfer. A failure while the activity is visible and startPending is
	 * false shows an error dialog that finishes on dismissal; success, or failure while
	 * startPending is true or the activity is hidden, finishes at once.
	 */
	@Override
	public synchronized void onStatus(boolean success, final int errorCode) {
		Log.i(logTag, "Finished DbDownload with success " + success + " and errorCode " + errorCode);
		succeeded = success;
		if (!succeeded && !startPending && visible) {
			showErrorDialog(errorCode);
		} else
			finishWithResult();
	}

	/**
	 * The empty target is created before connecting; an exception from creating it or starting the
	 * handler finishes as a failure, which deletes the file.
	 */
	private void startFtpDownload(File downloadTarget, FtpConnectionInfo ftpInfo) {
		try {
			downloadTarget.createNewFile();
			ftpHandler = new FtpConnectioHandler(ftpInfo);
			ftpHandler.startDownload(ftpInfo.getFileName(), downloadTarget, this);
		} catch (Exception e) {
			e.printStackTrace();
			succeeded = false;
			finishWithResult();
		}
	}

	/**
	 * The handler is dropped after abort, so the later calls from finishWithResult and onDestroy
	 * do nothing.
	 */
	private void cancelFtp() {
		if (ftpHandler != null) {
			ftpHandler.abort();
			ftpHandler = null;
		}

	}

	/**
	 * The blocking download runs as a background task with this activity as its listener; its
	 * return value is written to succeeded.
	 */
	private void startHttpDownload(final File downloadTarget, final URL url) {
		succeeded = false;
		try {
			downloadTarget.createNewFile();
			httpDownloader = new HttpDownloader();
			AppHelper.runBackgroundTask(new Runnable() {
				@Override
				public void run() {
					succeeded = httpDownloader.downloadFile(url, downloadTarget, DbDownloader.this);
					if (!succeeded)
						Log.e(logTag,
								"could not download file from '" + url + "' to " + downloadTarget.getAbsolutePath());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			finishWithResult();
		}
	}

	private void cancelHttp() {
		if (httpDownloader != null) {
			httpDownloader.cancel();
		}

	}

	/**
	 * Does nothing while the activity is hidden. Codes 3, 2 and 6 pick specific messages, code 2
	 * also flags connectionErrorKey, and any other code, including 1 from onBackPressed, shows the
	 * aborted message. Dismissing the dialog finishes the activity.
	 */
	private void showErrorDialog(final int errorCode) {
		if (visible) {
			AppHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertBuilder = AppHelper.createAlertDialogBuilder(DbDownloader.this);
					alertBuilder.setTitle(getString(StringResources.scan_download_qr_string));
					String message = getString(StringResources.error_downloading) + ": ";
					if (errorCode == 3)
						message = message + getString(StringResources.wrong_user_credentials);
					else if (errorCode == 2) {
						extras.putBoolean(connectionErrorKey, true);
						message = message
								+ getString(StringResources.download_of_external_resources_not_possible_network_unavailable);
					} else if (errorCode == 6)
						message = message + getString(StringResources.file_not_found_on_server)
								+ (downloadFile != null ? " (" + downloadFile.getName() + ")" : "");
					else
						message = message + getString(StringResources.aborted);
					alertBuilder.setMessage(message);
					alertBuilder.setPositiveButton(getString(StringResources.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog dialog = alertBuilder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d) {
							finishWithResult();
						}
					});
					dialog.show();
				}
			});
		}
	}

	final void finishWithResult() {
		// Makes a later onStatus finish directly instead of showing another dialog.
		startPending = true;

		Intent resultIntent = new Intent();
		resultIntent.putExtras(extras);
		setResult(succeeded ? RESULT_OK : RESULT_CANCELED, resultIntent);

		// On failure the target is deleted, so downloadFile must be null whenever it names an
		// existing database that must survive.
		if (!succeeded && downloadFile != null)
			downloadFile.delete();
		// Both transfers are stopped so no download keeps writing after the activity finishes.
		cancelFtp();
		cancelHttp();
		finish();
	}

	@Override
	protected synchronized void onStop() {
		visible = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops transfers still running when the activity is destroyed without passing through
		// finishWithResult.
		cancelFtp();
		cancelHttp();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		extras.putBoolean(downloadAbortedKey, true);
		showErrorDialog(1);
	}
}
