/*
 * Runs and supervises the download of pending high-resolution images. An ImageDownloader over the
 * application database runs on a low-priority daemon thread, and this object listens to its
 * per-file events and to connectivity broadcasts. A non-null syncTask marks a sync as active:
 * initSync creates it and registers the receiver, and stopSync stops it, drops it and unregisters.
 * Dialogs asking to download, reporting no network or announcing completion are shown on the UI
 * thread. askDialog tracks the one on screen, so each new dialog replaces the last.
 */
package com.beltavio.android.backend.sync;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.download.FileStoreListener;
import at.ixdavan.bauinf.db.download.ImageDownloader;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.utils.ApplicationState;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ConnectivityMonitor;
import com.beltavio.android.backend.utils.Preferences;

import java.text.DecimalFormat;

public class HighResImageSyncHandler extends BroadcastReceiver implements FileStoreListener {
	static final String TAG = HighResImageSyncHandler.class.getSimpleName();
	/**
	 * Non-null exactly while a sync counts as active; isSyncing relies on this, not on the thread.
	 */
	private ImageDownloader syncTask = null;
	private Thread syncThread = null;
	private ConnectivityMonitor connectionInfo = new ConnectivityMonitor();
	
	/**
	 * Dialog currently on screen, or null; dismiss listeners clear it only if it still points at
	 * their own dialog.
	 */
	AlertDialog askDialog = null;
	private String dialogMessage = null;
	private String statusMessage = null;
	/**
	 * Last seen connection state, so onReceive reacts only to changes rather than to every
	 * broadcast.
	 */
	private boolean wasConnected = false;
	private boolean wasWifi = false;
	
	/**
	 * Does nothing if the database is unavailable, which leaves syncTask null. Stopping an
	 * existing task first unregisters the receiver before it is registered again. Snapshotting the
	 * connection state here makes later broadcasts count only as real changes.
	 */
	private synchronized void initSync() {
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null) {
			Log.i(TAG, "Initializing HighResImageSync");
			if (syncTask != null) {
				stopSync();
			}
			syncTask = new ImageDownloader(db, new HttpDownloader());
			syncTask.addListener(this);
			
			wasConnected = connectionInfo.isConnected();
			wasWifi = connectionInfo.isWifiConnected();
			
			AppHelper.getContext().registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}
	}
	
	/**
	 * With ask false the download starts at once. With ask true the user is asked first, or told
	 * that no network is available. Nothing happens when no images are pending.
	 */
	public void startSync(boolean ask) {
		if (hasPendingImages()) {
			if (!ask) {
				// When no sync is active, each of these two calls builds a temporary task and
				// stops it again.
				Log.d(TAG, "Starting HighResImageSync for " + getImageCount() + " images (size: " + (getTotalSize() / 1024) + "kB)");
				startSyncThread();
			} else {
				if (connectionInfo.isConnected()) {
					showDownloadDialog();
				} else {
					showNoConnectionDialog();
				}
			}
		} else {
			Log.d(TAG, "All HighResImages already in Db");
		}
	}
	
	/**
	 * The thread runs the current task; a second call while that thread still runs does nothing.
	 */
	final synchronized void startSyncThread() {
		// If the database is missing, syncTask stays null and no thread is started.
		if (syncTask == null) {
			initSync();
		}
		
		if (syncTask != null && (syncThread == null || !syncThread.isAlive())) {
			
			Thread downloadThread = new Thread(syncTask);
			downloadThread.setName("HiResImage Sync Thread");
			// A daemon thread does not keep the VM from exiting, and minimum priority keeps it
			// behind UI work.
			downloadThread.setDaemon(true);
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
			syncThread = downloadThread;
			// onReceive reads this flag to stop the sync when a run begun on wifi loses wifi.
			AppHelper.setBooleanPref(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED, connectionInfo.isWifiConnected());
			
			Log.i(TAG, "HighResImageSync started");
		}
	}

	/**
	 * A second call finds syncTask null and does nothing. Any exception raised while stopping or
	 * unregistering is only logged.
	 */
	public synchronized void stopSync() {
		try {
			if (syncTask != null) {
				Log.d(TAG, "ImageSync about to stop");
				syncTask.stop();
				Log.d(TAG, "ImageSync stopped");
				
				syncTask.removeListener(this);
				
				// Clearing both lets the next startSyncThread build a fresh task and thread.
				// Listeners added to the old task are not carried over.
				syncTask = null;
				syncThread = null;
				
				Log.i(TAG, "HighResImageSync stopped");
				AppHelper.getContext().unregisterReceiver(this);
			}
		} catch (Exception e) {
			Log.d(TAG, "Seems to be closed already", e);
		}
	}
	
	public void release() {
		stopSync();
	}
	
	/**
	 * Returns -1 if no task can be created. Without an active sync, it creates a task just to read
	 * the count and then stops it, so an active sync is left running.
	 */
	public synchronized int getImageCount() {
		int ret = -1;
		boolean wasSync = isSyncing();
		if (!wasSync) initSync();
		if (isSyncing()) {
			ret = syncTask.getPendingCount();
			if (!wasSync) stopSync();
		}
		return ret;
	}
	
	/**
	 * Same pattern as getImageCount, returning pending bytes or -1.
	 */
	public synchronized long getTotalSize() {
		long ret = -1;
		boolean wasSync = isSyncing();
		if (!wasSync) initSync();
		if (syncTask != null) {
			ret = syncTask.getPendingBytes();
			if (!wasSync) stopSync();
		}
		return ret;
	}
	
	/**
	 * Creates the task if needed so the listener can be attached before a sync starts.
	 */
	public void addListener(FileStoreListener listener) {
		if (syncTask == null) {
			initSync();
		}
		if (syncTask != null) {
			syncTask.addListener(listener);
		}
	}
	
	public void removeListener(FileStoreListener listener) {
		if (syncTask != null) {
			syncTask.removeListener(listener);
		}
	}

	/**
	 * Yes starts the download thread, and No stops and discards the task.
	 */
	private void showDownloadDialog() {
		AppHelper.runOnUiThread(new Runnable() {
			public void run() {
				final Context context = AppHelper.getContext();
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(AppHelper.getStringRes(StringResources.app_expansion));
				
				addStartupCheckbox(builder);
				
				builder.setPositiveButton(AppHelper.getStringRes(StringResources.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startSyncThread();
					}
				});
				builder.setNegativeButton(BackgroundService.getActivity().getString(StringResources.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopSync();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						if (askDialog == dialog) {
							askDialog = null;
						}
						Log.d(TAG, "Dismissed askDownloadDialog");
					}
				});
				
				updateDialogMessage(dialog);
				
				dialog.show();
				
				// The old dialog is dismissed only after the new one is shown, so the user never
				// sees a gap.
				if (askDialog != null) {
					askDialog.dismiss();
				}
				
				askDialog = dialog;
				
				Log.d(TAG, "New dialog askDownloadDialog");
			}
		});
	}

	/**
	 * The OK button only closes the dialog; the sync is not touched here.
	 */
	private void showNoConnectionDialog() {
		AppHelper.runOnUiThread(new Runnable() {
			public void run() {
				final Context context = AppHelper.getContext();
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(AppHelper.getStringRes(StringResources.app_expansion));
				
				builder.setMessage(AppHelper.getStringRes(StringResources.download_of_external_resources_not_possible_network_unavailable));
				
				addStartupCheckbox(builder);
				
				builder.setNegativeButton(AppHelper.getStringRes(StringResources.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				
				final AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						if (askDialog == dialog) {
							askDialog = null;
						}
						Log.d(TAG, "Dismissed noConnectionDialog");
					}
				});
				
				dialog.show();
				
				if (askDialog != null) {
					askDialog.dismiss();
				}
				
				askDialog = dialog;
				
				Log.d(TAG, "New dialog noConnectionDialog");
			}
		});
	}
	
	/**
	 * Sets a checkbox bound to the ask-only-at-startup preference as the dialog's view. A missing
	 * preference shows the box unchecked.
	 */
	private void addStartupCheckbox(AlertDialog.Builder builder) {
		Context context = AppHelper.getContext();
		
		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = AppHelper.dpToPx(10);
		layoutParams.setMargins(margin, margin, margin, margin);

		Boolean onlyAtStartup = AppHelper.getBooleanPref(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP);
		
		CheckBox startupCheckbox = new CheckBox(context);
		startupCheckbox.setText(AppHelper.getStringRes(StringResources.only_show_on_startup));
		startupCheckbox.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
		startupCheckbox.setChecked((onlyAtStartup != null) && (onlyAtStartup));
		startupCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppHelper.setBooleanPref(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, isChecked);
			}
		});
		
		// Checkbox margins: no right margin and half the bottom margin.
		layoutParams.setMargins(margin, margin, 0, margin / 2);
		startupCheckbox.setLayoutParams(layoutParams);
		startupCheckbox.setGravity(Gravity.CENTER_VERTICAL);
		
		horizontalLayout.addView(startupCheckbox);
		
		layoutParams.setMargins(margin, margin, margin, margin);
		horizontalLayout.setLayoutParams(layoutParams);

		builder.setView(horizontalLayout);
	}
	
	/**
	 * Builds the question plus a status block: connection type (with a roaming warning on
	 * cellular), the pending count and size, and whether a sync is active.
	 */
	private void updateDialogMessage(AlertDialog dialog) {
		dialogMessage = AppHelper.getStringRes(StringResources.ask_do_high_res_image_download);
		
		int places = (int)Math.pow(10, 1);
		// This and getImageCount below may each build and stop a temporary task when no sync runs.
		double totalSize = getTotalSize();
		// Bytes become MB in two steps of 1024. For example, 5,242,880 bytes gives 5120 kB, then
		// 5.0, which "#.#" prints as "5".
		double totalSizeMb = totalSize * 1.0d / 1024;
		totalSizeMb = totalSizeMb / 1024;
		DecimalFormat format = new DecimalFormat("#.#");
		
		StringBuilder message = new StringBuilder();
		message.append("\n\n");
		message.append(AppHelper.getStringRes(StringResources.status));
		message.append(":\n");
		if (!connectionInfo.isConnected()) {
			message.append(AppHelper.getStringRes(StringResources.download_of_external_resources_not_possible_network_unavailable));
		} else {
			if (connectionInfo.isWifiConnected()) {
				message.append(AppHelper.getStringRes(StringResources.wifi_data));
			} else {
				message.append(AppHelper.getStringRes(StringResources.cellular_data));
				if (connectionInfo.isRoaming()) {
					message.append(" (Roaming!)");
				}
			}
			message.append(" ");
			message.append(AppHelper.getStringRes(StringResources.active));
		}
		message.append("\n");
		message.append(getImageCount());
		message.append(" ");
		message.append(AppHelper.getStringRes(StringResources.images));
		message.append(" / ");
		message.append(format.format(totalSizeMb));
		message.append(" MB");
		if (isSyncing()) {
			message.append("\n");
			message.append(AppHelper.getStringRes(StringResources.currently_downloading));
		} else {
			message.append("\n");
			message.append(AppHelper.getStringRes(StringResources.currently_not_downloading));
		}
		statusMessage = message.toString();
		
		dialogMessage += statusMessage;
		
		dialog.setMessage(dialogMessage);
	}

	/**
	 * An active task counts as pending without asking for the count. Otherwise a count of -1 or 0
	 * means nothing is pending.
	 */
	public boolean hasPendingImages() {
		return isSyncing() || getImageCount() > 0;
	}

	/**
	 * True from initSync until stopSync, even before the thread starts or after it ends.
	 */
	public synchronized boolean isSyncing() {
		return syncTask != null;
	}

	@Override
	public void onFileStored(FileStore fs) {
		Log.d(TAG, "High resolution version of image " + fs.getLabel() + " downloaded.");
		
		AppHelper.runOnUiThread(new Runnable() {
			public void run() {
				if (askDialog != null) {
					updateDialogMessage(askDialog);
				}
				
				// While the task is still set, this reads its live pending count.
				if (getImageCount() <= 0) {
					Log.i(TAG, "Image Sync finished");
					
					stopSync();
					
					final Context context = AppHelper.getContext();
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setTitle(AppHelper.getStringRes(StringResources.app_expansion));
					builder.setMessage(AppHelper.getStringRes(StringResources.high_res_image_sync_finished));
					
					builder.setPositiveButton(BackgroundService.getActivity().getString(StringResources.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							askDialog = null;
						}
					});
					
					final AlertDialog dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialogInterface) {
							if (askDialog == dialog) {
								askDialog = null;
							}
							Log.d(TAG, "Dismissed downloadFinishedDialog");
						}
					});
					
					dialog.show();
					
					if (askDialog != null) {
						askDialog.dismiss();
					}
					
					askDialog = dialog;
					
					Log.d(TAG, "New dialog downloadFinishedDialog");
				}
			}
		});
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppHelper.logIntent(intent, TAG);
		
		try {
			boolean isConnected = connectionInfo.isConnected();
			boolean isWifi = connectionInfo.isWifiConnected();
			
			boolean connectedChanged = isConnected != wasConnected;
			boolean wifiChanged = isWifi != wasWifi;
			
			if (connectedChanged || wifiChanged) {
				wasConnected = isConnected;
				wasWifi = isWifi;

				if (connectionInfo.isConnected()) {
					Boolean wasWifiWhenStartedAgain = AppHelper.getBooleanPref(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED);
					
					// A null preference counts as not started on wifi, so such a sync keeps
					// running off wifi.
					if (isSyncing() && (wasWifiWhenStartedAgain != null) && wasWifiWhenStartedAgain && !isWifi) {
						stopSync();
						Log.d(TAG, "Stopping high resolution image sync on leaving wifi");
						showDownloadDialog();
					} else if (askDialog != null) {
						showDownloadDialog();
					}
				} else {
					if (isSyncing() || (askDialog != null)) {
						stopSync();
						showNoConnectionDialog();
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Error on received connection action", e);
		}
	}
	
	/**
	 * Reports the current state, not the value stored when the sync started.
	 */
	public boolean isOnWifi() {
		return connectionInfo.isWifiConnected();
	}
}
