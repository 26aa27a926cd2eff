/*
 * Shows a single-choice dialog of the position sensors the user may pick, and keeps that list
 * current while Bluetooth discovery runs. The constructor registers DeviceReceiver for discovery
 * and adapter-state broadcasts, may start discovery, and posts ShowChooserRunnable, which builds
 * the adapter over shownSensors and calls buildSensorList. DeviceReceiver fills discoveredDevices
 * and foundDevices, and after each round it calls buildSensorList and doDiscovery again, so
 * scanning repeats until DismissListener cancels it. buildSensorList fills the label-keyed maps
 * sensorActions, sensorIcons and sensorLevels, and ChooserClickListener uses the clicked row's
 * label to pick the Runnable that starts the sensor.
 */
package com.beltavio.android.backend.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.SensorTypeResolver;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.DrawableResources;
import com.beltavio.android.backend.PositioningActivity;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothSensorDialog extends AlertDialog.Builder implements
		ResultListener {

	/**
	 * Constant switch for the debug logs it guards; some Log.d calls, such as the one about
	 * missing Bluetooth LE support, are not guarded and always log.
	 */
	private static final boolean LOGGING_ENABLED = true;
	final static String LOG_TAG = BluetoothSensorDialog.class.getSimpleName();
	/**
	 * The request code is a new id from the second counter, so it must not collide with other
	 * request codes that the activity dispatches to callbacks.
	 */
	private static final int enableBtRequestCode = AppHelper
			.nextAlternateId();

	/**
	 * Static, so one chooser dialog is tracked across all instances; create() dismisses the
	 * earlier one, and the permission and enable-request paths dismiss it and reset the field to
	 * null.
	 */
	private static AlertDialog dialog = null;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Adapter state is captured once in the constructor, before discovery may switch Bluetooth on,
	 * so DismissListener can restore it when no sensor is calibrated.
	 */
	boolean btWasEnabled = false;
	/**
	 * Devices seen in the last finished discovery round, plus new ones from the running round;
	 * this list is also the lock for both device lists, and DeviceReceiver replaces it with a copy
	 * of foundDevices when a round ends.
	 */
	List<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Every sighting in the current round; doDiscovery clears it at the start of each round, and
	 * it is compared with discoveredDevices to find lost devices.
	 */
	List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Both maps use the receiver's key of device name, newline, address, and are kept in both
	 * directions so a lost device can be removed from each.
	 */
	Map<String, BluetoothDevice> devicesByKey = new HashMap<String, BluetoothDevice>();
	Map<BluetoothDevice, String> keysByDevice = new HashMap<BluetoothDevice, String>();
	/**
	 * These three maps are keyed by the display label built in buildSensorList and are cleared and
	 * refilled on each call; icons and levels are passed to ImageListAdapter together with
	 * shownSensors.
	 */
	final Map<String, Runnable> sensorActions = new HashMap<String, Runnable>();
	final Map<String, Bitmap> sensorIcons = new HashMap<String, Bitmap>();
	final Map<String, Integer> sensorLevels = new HashMap<String, Integer>();
	/**
	 * Labels currently displayed; the adapter holds this same list, so it is changed in place on
	 * the UI thread rather than replaced, and its indices are what the click listener receives.
	 */
	final List<String> shownSensors = new ArrayList<String>();
	ArrayAdapter<String> sensorAdapter = null;
	final BroadcastReceiver discoveryReceiver;

	/**
	 * One receiver instance is registered for all three actions, so the single unregister in
	 * DismissListener removes all of them.
	 */
	public BluetoothSensorDialog(Context context) {
		super(context);
		discoveryReceiver = new DeviceReceiver(this);

		// Register the BroadcastReceiver
		IntentFilter deviceFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		BackgroundService.getActivity().registerReceiver(discoveryReceiver,
				deviceFilter);
		deviceFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		BackgroundService.getActivity().registerReceiver(discoveryReceiver,
				deviceFilter);

		IntentFilter developerFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		BackgroundService.getActivity().registerReceiver(discoveryReceiver,
				developerFilter);

		// Initialize the Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		btWasEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

		// With external sensors disallowed no scan runs, so discoveredDevices stays empty and no
		// Bluetooth entries appear, but the chooser still opens for internal and network options.
		if(ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_EXTERNAL_SENSOR_POSITIONING.toString())
				)
			doDiscovery();
		showChooser();
	}

	/**
	 * Dismissing a chooser that is still open fires that dialog's DismissListener, which stops its
	 * scan and unregisters its receiver; the listener attached here is what ends the discovery
	 * loop for this instance.
	 */
	@Override
	public AlertDialog create() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = super.create();
		dialog.setOnDismissListener(new DismissListener(this));
		return dialog;
	}

	/**
	 * Starts one discovery round. When the adapter exists but is off, it only asks the user to
	 * enable Bluetooth, and onActivityResult calls back here on success. Otherwise it makes sure
	 * Bluetooth is on, cancels a scan already running so startDiscovery begins a fresh round, and
	 * starts scanning; results arrive through DeviceReceiver, which calls this method again when
	 * the round ends. If Bluetooth cannot be switched on, a toast reports that no devices were
	 * found.
	 */
	final void doDiscovery() {
		if (LOGGING_ENABLED)
			Log.d(LOG_TAG, "doDiscovery()");

		// Indicate scanning in the title
		BackgroundService.getActivity().setProgressBarIndeterminateVisibility(
				true);

		// A new round starts with an empty sighting list, so a device not seen again in this round
		// is treated as lost when the round finishes.
		synchronized (discoveredDevices) {
			foundDevices.clear();
		}

		boolean noDevicesFound = false;

		BluetoothAdapter adapter = AppHelper.getBluetoothAdapter();
		// If Bluetooth is not on, request that it be enabled.
		if (adapter != null && !adapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			BackgroundService.getActivity().startActivityForResultWithCallback(
					enableIntent, enableBtRequestCode, this);
		} else {
			// Make sure Bluetooth is switched on
			if (AppHelper.setBluetoothEnabled(true)) {
				// If we're already discovering, stop it
				if (adapter.isDiscovering()) {
					if (LOGGING_ENABLED)
						Log.d(LOG_TAG,
								"Stopping earlier Bluetooth device discovery");
					adapter.cancelDiscovery();
				}

				// Request discover from BluetoothAdapter
				adapter.startDiscovery();
				if (LOGGING_ENABLED)
					Log.d(LOG_TAG, "Starting Bluetooth device discovery");
				if (!AppHelper.hasBluetoothLe())
					Log.d(LOG_TAG,
							"Running on device without Bluetooth LE capabilities");
			} else {
				noDevicesFound = true;
			}
		}

		if (noDevicesFound) {
			AppHelper.showLongToast(AppHelper
					.getStringRes(StringResources.no_bt_devices_found));
		}

	}

	/**
	 * Rebuilds every selectable entry from settings, config flags and discoveredDevices, and
	 * pushes the result to the UI only if the set of labels changed. Each category needs its
	 * ApplicationSettings flag to be null or true and its "General" config flag, which defaults to
	 * true. Entries are added in a fixed order: no sensor, internal IMU, each Bluetooth type, then
	 * network positions, and each gets a label, an icon, level 0 and a Runnable in sensorActions
	 * under that label.
	 */
	final void buildSensorList() {
		Map<String, SensorType> sensorTypes = new HashMap<String, SensorType>();

		Boolean externalSensorsAllowed = ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_EXTERNAL_SENSOR_POSITIONING.toString());
		Boolean gpsWlanSensorsAllowed = ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_GPS_WLAN_POSITIONING.toString());
		Boolean internalSensorsAllowed = ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_INTERNAL_IMU_POSITIONING.toString());

		List<String> sensorNames = new ArrayList<String>();
		sensorActions.clear();
		sensorIcons.clear();
		sensorLevels.clear();
		// The no-sensor entry is always added first, so it is row 0 of the chooser; choosing it
		// only resets and clears positions through SensorStartRunnable.
		final String noSensorName = AppHelper
				.getStringRes(StringResources.do_not_use_a_sensor);
		sensorIcons.put(
				noSensorName,
				AppHelper.getResourceBitmap(DrawableResources.finger_sensors,
						100, 100));
		sensorLevels.put(noSensorName, 0);
		sensorNames.add(noSensorName);
		sensorActions.put(noSensorName, new SensorStartRunnable(this));

		// The internal IMU entry has no address and reactivates sensor access after it is
		// selected.
		if ((internalSensorsAllowed == null || internalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_android_internal_imu",  true)) {
			String androidInternalSensorsName = AppHelper
					.getStringRes(StringResources.android_internal_sensors);
			sensorTypes.put(androidInternalSensorsName, SensorType.ANDROID);
			addSensorEntry(androidInternalSensorsName, null, true, sensorTypes,
					sensorActions, sensorNames);
			sensorIcons.put(
					androidInternalSensorsName,
					AppHelper.getResourceBitmap(
							DrawableResources.smartphone_sensors, 100, 100));
			sensorLevels.put(androidInternalSensorsName, 0);
		}

		if ((externalSensorsAllowed == null || externalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_memsense_bt_imu",  true)) {
			SensorType memsenseSensorType = SensorType.MEMSENSE;
			List<BluetoothDevice> memsenseSensors;
			synchronized (discoveredDevices) {
				memsenseSensors = filterDevicesByType(memsenseSensorType, discoveredDevices);
			}
			for (BluetoothDevice device : memsenseSensors) {
				// The label joins the localized type name, the device name and the address on
				// separate lines, so two devices of the same type get distinct keys; the same
				// label then indexes the icon, level and action.
				String memsenseName =
						AppHelper.getStringRes(StringResources.memsense_bt_imu)
								+ '\n' + device.getName() + '\n' + device.getAddress();
				sensorTypes.put(memsenseName, memsenseSensorType);
				addSensorEntry(memsenseName, device.getAddress(), true,
						sensorTypes, sensorActions, sensorNames);
				sensorIcons.put(
						memsenseName,
						AppHelper.getResourceBitmap(
								DrawableResources.memsense_sensors, 100, 100));
				sensorLevels.put(memsenseName, 0);
			}
		}

		// Each W2 device is listed three times, once per range option (8g with 2000deg/s, 16g with
		// 2000deg/s, 16g with 500deg/s); the range text keeps the labels distinct, and each entry
		// carries a Runnable that writes its ranges before the sensor starts.
		if ((externalSensorsAllowed == null || externalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_memsense_w2_bt_imu",  true)) {
			SensorType memsenseW2SensorType = SensorType.MEMSENSE_W2;
			List<BluetoothDevice> memsenseW2Sensors;
			synchronized (discoveredDevices) {
				memsenseW2Sensors = filterDevicesByType(memsenseW2SensorType, discoveredDevices);
			}
			for (BluetoothDevice device : memsenseW2Sensors) {
				String memsenseW2Name =
						AppHelper.getStringRes(StringResources.memsense_w2_bt_imu)
								+ "\n(8g, 2000deg/s)";
				String name =
						memsenseW2Name+ '\n' + device.getName() + '\n' + device.getAddress();
				sensorTypes.put(name, memsenseW2SensorType);
				addSensorEntry(name, device.getAddress(), true,
						sensorTypes, sensorActions, sensorNames, new MemsenseW2Range8gRunnable(this));
				sensorIcons.put(
						name,
						AppHelper.getResourceBitmap(
								DrawableResources.memsense_sensors, 100, 100));
				sensorLevels.put(name, 0);
			}
		}

		if ((externalSensorsAllowed == null || externalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_memsense_w2_bt_imu",  true)) {
			SensorType memsenseW2SensorType = SensorType.MEMSENSE_W2;
			List<BluetoothDevice> memsenseW2Sensors;
			synchronized (discoveredDevices) {
				memsenseW2Sensors = filterDevicesByType(memsenseW2SensorType, discoveredDevices);
			}
			for (BluetoothDevice device : memsenseW2Sensors) {
				String memsenseW2Name =
						AppHelper.getStringRes(StringResources.memsense_w2_bt_imu)
								+ "\n(16g, 2000deg/s)";
				String name =
						memsenseW2Name+ '\n' + device.getName() + '\n' + device.getAddress();
				sensorTypes.put(name, memsenseW2SensorType);
				addSensorEntry(name, device.getAddress(), true,
						sensorTypes, sensorActions, sensorNames, new MemsenseW2Range16gRunnable(this));
				sensorIcons.put(
						name,
						AppHelper.getResourceBitmap(
								DrawableResources.memsense_sensors, 100, 100));
				sensorLevels.put(name, 0);
			}
		}

		if ((externalSensorsAllowed == null || externalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_memsense_w2_bt_imu",  true)) {
			SensorType memsenseW2SensorType = SensorType.MEMSENSE_W2;
			List<BluetoothDevice> memsenseW2Sensors;
			synchronized (discoveredDevices) {
				memsenseW2Sensors = filterDevicesByType(memsenseW2SensorType, discoveredDevices);
			}
			for (BluetoothDevice device : memsenseW2Sensors) {
				String memsenseW2Name =
						AppHelper.getStringRes(StringResources.memsense_w2_bt_imu)
								+ "\n(16g, 500deg/s)";
				String name =
						memsenseW2Name+ '\n' + device.getName() + '\n' + device.getAddress();
				sensorTypes.put(name, memsenseW2SensorType);
				addSensorEntry(name, device.getAddress(), true,
						sensorTypes, sensorActions, sensorNames, new MemsenseW2Range16g500Runnable(this));
				sensorIcons.put(
						name,
						AppHelper.getResourceBitmap(
								DrawableResources.memsense_sensors, 100, 100));
				sensorLevels.put(name, 0);
			}
		}

		if ((externalSensorsAllowed == null || externalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_lpms_bt_imu",  true)) {
			SensorType lpmsSensorType = SensorType.LPMS_B_BT;
			List<BluetoothDevice> lpmsSensors;
			synchronized (discoveredDevices) {
				lpmsSensors = filterDevicesByType(lpmsSensorType, discoveredDevices);
			}
			for (BluetoothDevice device : lpmsSensors) {
				String lpmsName = AppHelper.getStringRes(StringResources.lpms_bt_imu)
						+ '\n' + device.getName() + '\n' + device.getAddress();
				sensorTypes.put(lpmsName, lpmsSensorType);
				addSensorEntry(lpmsName, device.getAddress(), true,
						sensorTypes, sensorActions, sensorNames);
				sensorIcons.put(lpmsName, AppHelper.getResourceBitmap(
						DrawableResources.lpms_sensors, 100, 100));
				sensorLevels.put(lpmsName, 0);
			}
		}

		if ((externalSensorsAllowed == null || externalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_yei_bt_imu",  true)) {
			SensorType yeiSensorType = SensorType.YEI_3SPACE_BT;
			List<BluetoothDevice> yeiSensors;
			synchronized (discoveredDevices) {
				yeiSensors = filterDevicesByType(yeiSensorType, discoveredDevices);
			}
			for (BluetoothDevice device : yeiSensors) {
				String yeiName = AppHelper.getStringRes(StringResources.yei_bt_imu)
						+ '\n' + device.getName() + '\n' + device.getAddress();
				sensorTypes.put(yeiName, yeiSensorType);
				addSensorEntry(yeiName, device.getAddress(), true,
						sensorTypes, sensorActions, sensorNames);
				sensorIcons.put(yeiName, AppHelper.getResourceBitmap(
						DrawableResources.yei_sensors, 100, 100));
				sensorLevels.put(yeiName, 0);
			}
		}

		// BLE units are offered only when the phone supports Bluetooth LE.
		if ((externalSensorsAllowed == null || externalSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_ble_beltavio_isu",  true) && AppHelper.hasBluetoothLe()) {
			SensorType beltavioSensorType = SensorType.BELTAVIO_ISU_BLE;
			List<BluetoothDevice> beltavioSensors;
			synchronized (discoveredDevices) {
				beltavioSensors = filterDevicesByType(beltavioSensorType, discoveredDevices);
			}
			for (BluetoothDevice device : beltavioSensors) {
				String beltavioName = AppHelper.getStringRes(StringResources.beltavio_ble_isu)
						+ '\n' + device.getName() + '\n' + device.getAddress();
				sensorTypes.put(beltavioName, beltavioSensorType);
				addSensorEntry(beltavioName, device.getAddress(), true,
						sensorTypes, sensorActions, sensorNames);
				sensorIcons.put(beltavioName, AppHelper.getResourceBitmap(
						DrawableResources.beltavio, 100, 100));
				sensorLevels.put(beltavioName, 0);
			}
		}




		// Network positions are offered only while network positioning is not already in use. From
		// Android M on, fine location permission is checked through AppHelper.checkPermission with
		// PositioningActivity's request code; older versions grant it at install time, so it is
		// taken as granted. If the permission is missing, the open chooser is dismissed instead.
		if (!BELTAVIOSensorAccess.getInstance().isNetworkPositioning()
				&& (gpsWlanSensorsAllowed == null || gpsWlanSensorsAllowed == true) && ConfigRegistry.getConfig("General").getBoolean("let_use_google_network_imu",  true)) {
			boolean hasGpsPermission;
			hasGpsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				AppHelper
						.checkPermission(
								(Activity) AppHelper.getContext(),
								android.Manifest.permission.ACCESS_FINE_LOCATION,
								true,
								PositioningActivity.PERMISSION_REQUEST_CODE,
								null) : true;
			if (hasGpsPermission) {
				String androidGpsSensorName = AppHelper
						.getStringRes(StringResources.google_network_positions);
				sensorTypes.put(androidGpsSensorName,
						SensorType.NETWORK_POSITIONS);
				// restartAfter is false here, so choosing network positions does not reactivate
				// sensor access after the start.
				addSensorEntry(androidGpsSensorName, null, false, sensorTypes,
						sensorActions, sensorNames);
				sensorIcons.put(
						androidGpsSensorName,
						AppHelper.getResourceBitmap(
								DrawableResources.wlangps_sensors, 100, 100));
				sensorLevels.put(androidGpsSensorName, 0);
			} else if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		// Check if new list fits old list
		List<String> newlyFoundSensors = sensorNames;
		List<String> previouslyFoundSensors = new ArrayList<String>(shownSensors);
		// The lists are compared as sets: an update happens when either one has a label the other
		// lacks, so a change of order alone does not refresh the UI. Example: shown [none,
		// internal] and new [none, internal, LPMS] set missedSensor on LPMS.
		boolean missedSensor = false;
		for(String newlyFoundSensor : newlyFoundSensors)
		if (!previouslyFoundSensors.contains(newlyFoundSensor)) {
				if(LOGGING_ENABLED) Log.d(LOG_TAG, "newlyFoundSensor " + newlyFoundSensor + " was not previously shown");
				missedSensor = true;
				break;
			}
		for(String previouslyFoundSensor : previouslyFoundSensors)
			if (!newlyFoundSensors.contains(previouslyFoundSensor)) {
				if(LOGGING_ENABLED) Log.d(LOG_TAG, "previouslyFoundSensor " + previouslyFoundSensor + " was not found now");
				missedSensor = true;
				break;
			}


		// Before ShowChooserRunnable has created the adapter, nothing is published; because
		// shownSensors starts empty, the first build after the adapter exists always differs and
		// fills the list.
		if (missedSensor && sensorAdapter != null) {
			// Update UI without recreating the adapter
			AppHelper.runOnUiThread(new UpdateShownSensorsRunnable(this, sensorNames));
		}
	}

	/**
	 * Forgets all devices from earlier scans, then builds and shows the chooser on the UI thread;
	 * the adapter must exist before buildSensorList can publish entries.
	 */
	public void showChooser() {
		synchronized (discoveredDevices) {
			discoveredDevices.clear();
			foundDevices.clear();
		}
		AppHelper.runOnUiThread(new ShowChooserRunnable(this));
	}

	/**
	 * Keeps, in their original order, the devices whose name and address SensorTypeResolver maps
	 * to the given type; devices with no name are skipped. Callers hold the discoveredDevices lock
	 * while this iterates.
	 */
	private static List<BluetoothDevice> filterDevicesByType(SensorType memsenseSensorType, List<BluetoothDevice> devices1) {
		List<BluetoothDevice> deviceList= new ArrayList<BluetoothDevice>();
		for (BluetoothDevice device : devices1) {
			String btDeviceName = device.getName();
			if (btDeviceName != null) {
				SensorType type = SensorTypeResolver
						.resolve(btDeviceName, device.getAddress());
				if (type != null && type.equals(memsenseSensorType))
					deviceList.add(device);
			}
		}
		return deviceList;
	}

	/**
	 * Same as the full form, with no action to run before the sensor starts.
	 */
	private void addSensorEntry(String name, String address, boolean restartAfter,
								Map<String, SensorType> sensorTypes,
								Map<String, Runnable> sensorActions, List<String> sensorNames) {
		addSensorEntry(name, address, restartAfter, sensorTypes, sensorActions, sensorNames, null);
	}
	/**
	 * The entry's SensorType is read from sensorTypes by label, so callers put the type into that
	 * map first, as each caller here does. The Runnable stored in sensorActions keeps the address,
	 * restart flag and optional pre-start action until the user picks the row.
	 */
	private void addSensorEntry(String name, String address, boolean restartAfter,
			Map<String, SensorType> sensorTypes,
			Map<String, Runnable> sensorActions, List<String> sensorNames, Runnable nextAction) {
		SensorType sensorType = sensorTypes.get(name);
		sensorNames.add(name);
		sensorActions.put(name, new SensorSelectRunnable(this, nextAction, sensorType, address, restartAfter));
	}

	/**
	 * Handles only the enable-Bluetooth request sent by doDiscovery: success resumes discovery,
	 * refusal dismisses the chooser and clears the static reference.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == enableBtRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (LOGGING_ENABLED)
					Log.v(LOG_TAG, "Bluetooth successfully enabled by request");
				doDiscovery();
			} else {
				if (LOGGING_ENABLED)
					Log.v(LOG_TAG, "Bluetooth was not enabled. Finishing.");
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;;
				}
			}
		}
	}
}
