/*
 * Lists nearby Bluetooth devices, opens an RFCOMM socket to one chosen by MAC address and reads
 * raw byte packets from it on a background thread. A scan runs discoverDevices on a worker thread
 * that spins until the broadcast receiver reports discovery finished, while that receiver fills
 * the devices array; the result is posted through uiHandler to showScanResult, which builds the
 * list. Tapping a row runs connectDevice and then startReading off the UI thread. The read loop
 * hands each packet to processMessage and, on end of stream or error, closes the shared socket
 * through disconnectDevice.
 */
package com.beltavio.android.backend.utils.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Discovers Bluetooth devices, connects to a sensor and reads incoming
 * sensor data packets.
 */
public class BluetoothConnectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Started by startReading; it loops reading the socket until a read fails or the stream ends.
     */
    private Thread readThread;
    /**
     * Single socket shared by connectSensor, the read thread and disconnectDevice, and null when
     * not connected; connectSensor clears it after a failed attempt so the next try creates a new
     * one.
     */
    public BluetoothSocket socket;

    /**
     * Static, so every instance and the receiver share the adapter that enableBluetooth takes from
     * AppHelper.
     */
    public static BluetoothAdapter adapter;

    String logTag = "mobile IPS Bluetooth Connector Module";

    /**
     * View id that onClick treats as the scan button.
     */
    public static final int SCAN_BUTTON_ID = 2;
    /**
     * Row view ids are this base plus the device's index in devices; for example, index 3 gives
     * 104.
     */
    public static final int DEVICE_ID_BASE = 101;

    private ListView deviceList;
    private TabHost tabHost;
    private TextView titleView;
    private TextView infoView;
    private TextView countView;

    ListView logList;
    ArrayAdapter<String> logAdapter;

    /**
     * Number of filled slots in devices; the receiver adds one for each new address, and every
     * index check compares against it.
     */
    int deviceCount;

    /**
     * Connects as soon as the instance is built: with maxAttempts 3, connectSensor makes up to
     * four tries, and its return code is not kept.
     */
    public BluetoothConnectActivity(String macAddress, boolean secure) {
        enableBluetooth();
        connectSensor(macAddress, 3, secure);

    }

    /**
     * Takes the adapter from AppHelper and throws if it is absent, then asks it to turn on and
     * waits.
     */
    private void enableBluetooth() {
        adapter = AppHelper.getBluetoothAdapter();

        if (adapter == null)
            throw new RuntimeException("Default BT Adapter has to be gathered with BluetoothAdapter.getDefaultAdapter()" +
                    "outside in an activity context and set here.");

        if (adapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            // is bluetooth on ?
        } else {
            // Blocks, polling once per second, until the adapter reports enabled, refuses to
            // enable or the thread is interrupted.
            while (!adapter.isEnabled()) {
                // enable() returning false means the request was refused, so waiting longer could
                // not succeed.
                if (!adapter.enable())
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it, then stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Returns 0 when connected, and also when the device reports busy, which is read as already
     * connected; returns -2 once every attempt fails. The loop makes maxAttempts + 1 tries: with
     * 3, the condition sees attemptsLeft 3, 2, 1 and then 0, so four bodies run, which matches the
     * count in the final message. A failed socket creation also uses up a try. An invalid MAC
     * address throws.
     */
    public int connectSensor(String macAddress, int maxAttempts, boolean secure) {
        boolean connected = false;
        int returnCode = 0;
        int attemptsLeft = maxAttempts;
        int attempts = maxAttempts+1;

        // pair with paired device
        do {
            AppHelper.showToast("Connecting to BT Sensor " + macAddress + "...");
            if (!BluetoothAdapter.checkBluetoothAddress(macAddress))
                throw new RuntimeException("Invalid Mac Adress: " + macAddress);
            final BluetoothDevice device = adapter.getRemoteDevice(macAddress);

            // Prepare socket
            try {
                // The secure path calls BluetoothDevice's createRfcommSocket(int) through
                // reflection on channel 1, so it works only where that method exists at runtime;
                // lookup or call failures are printed and do not assign socket.
                if (secure) {
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                    socket= (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
                } else {
                    try {
                        // The insecure path asks for an RFCOMM socket bound to SPP_UUID rather
                        // than to a fixed channel.
                        socket = device.createInsecureRfcommSocketToServiceRecord(
                                SPP_UUID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // In a do-while, continue jumps to the loop condition, so this still counts as a used
            // attempt.
            if (socket == null)
                continue;

            // Try to connect to Sensor
            //TODO: recreate socket if unable to connect!
            try {
                // Socket creation succeeded above, so socket is set here.
                socket.connect();
                connected = true;
                AppHelper.showToast("Connected to " + device.getName() + " (MAC " + macAddress + ")");
            } catch (IOException e) {
                Log.e("BTConnector", "Error on connection", e);
                try {
                    // The exception text picks the case. 'discovery' means the device was not
                    // found. 'busy' ends the method with 0. 'exchange' or 'timed out' sets
                    // attemptsLeft to 1, so the condition grants exactly one more try after
                    // pairing. Any other text just retries.
                    if(e.getMessage().toLowerCase().contains("discovery")) {
                        AppHelper.showToast("Not Connected: " + device.getName() + " (MAC " + macAddress + ") not found!");
                    }
                    else if(e.getMessage().toLowerCase().contains("busy")) {
                        AppHelper.showToast("Already Connected to " + device.getName() + " (MAC " + macAddress + ")");
                        //** Means we are already connected, drop out!
                        return returnCode;
                    }
                    else if(e.getMessage().toLowerCase().contains("exchange") || e.getMessage().toLowerCase().contains("timed out")) {
                        AppHelper.showToast("Waiting for Pairing. Enter PIN");
                        // means we are now paired, connect (again)
                        attemptsLeft = 1;
                    }
                    // The failed socket is closed and cleared so the next pass creates a new one,
                    // and the half-second pause spaces out the retries; if close throws, the pause
                    // is skipped.
                    socket.close();
                    socket = null;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        } while (!connected && (attemptsLeft-- > 0));

        if (!connected) {
            // attempts was fixed at maxAttempts + 1 before the loop, so this reports the full
            // number of tries.
            AppHelper.showToast("Attemped to reconnect for " + attempts + (attempts > 1 ? " times" : " time") + "...");
            AppHelper.showToast("Please check if Sensor with MAC address " + macAddress + " is switched on and restart positioning.");
            returnCode = -2;
        }

        return returnCode;
    }

    private final int codeStart = 1, codeStop = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // devices must exist before the receiver is registered, because ACTION_FOUND writes into
        // it; it holds up to MAX_DEVICES entries.
        devices = new DeviceInfo[MAX_DEVICES];
        logAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        enableBluetooth();

        // register for broadcasts when a state change occur
        IntentFilter filterOne = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves all five filters, and onReceive tells them apart by action.
        registerReceiver(receiver, filterOne);

        // register when discovery finishes
        IntentFilter filterTwo = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filterTwo);

        // additional status intents
        IntentFilter filterThree = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterFour = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filterFive = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, filterThree);
        registerReceiver(receiver, filterFour);
        registerReceiver(receiver, filterFive);
    }


    @Override
    public void onClick(View view) {
        // Only the scan button id is handled; clicks from other views are ignored.
        switch (view.getId()) {
            case SCAN_BUTTON_ID:
                startScan();
                break;
        }
    }



    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        int devid = -1;

        // Maps the row position to a device index only when it is below deviceCount; otherwise
        // devid stays -1, connectDevice returns -1 and reading never starts. For example, position
        // 2 with five devices gives devid 2.
        for (int i = 0; i < deviceCount; i++) {
            if (position == i) {
                devid = i;
                break;
            }
        }

        // Connecting blocks, so it runs off the UI thread; reading starts only once connected.
        final int selected = devid;
        new Thread() {
            public void run() {
                if (connectDevice(selected) == 0)
                    startReading(selected);
            }
        }.start();
    }




    DeviceInfo devices[];
    /**
     * Set by discoverDevices and cleared by the receiver when discovery finishes; volatile so the
     * spinning worker thread sees the change.
     */
    volatile boolean discovering = false;
    /**
     * Result of the last scan for showScanResult: -1 when discovery could not start, otherwise the
     * number of devices added.
     */
    int discoveryResult = -1;

    /**
     * Blocks the calling thread until the receiver clears discovering, which is why it runs on the
     * worker that startScan starts. A discovery already in progress is cancelled first. Returns
     * how much deviceCount grew, so addresses listed by an earlier scan are not counted again; for
     * example, 3 before and 5 after returns 2.
     */
    int discoverDevices()
    {
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();

        int beforeCount = deviceCount;

        if (!adapter.startDiscovery()) // initiate device discovery
            return -1;

        discovering = true;

        while (discovering);

        return (deviceCount - beforeCount);
    }

    void showDeviceList()
    {
        // Each entry gets state 0 and id DEVICE_ID_BASE + index, which DeviceItemView sets as the
        // row's view id.
        ArrayList<DeviceEntry> items = new ArrayList<DeviceEntry>();

        for (int i = 0; i < deviceCount; i++)
            items.add( new DeviceEntry(devices[i].name, devices[i].address, devices[i].kind, 0, DEVICE_ID_BASE + i) );

        // Inside this method, this local adapter hides the static Bluetooth adapter field.
        DeviceListAdapter adapter = new DeviceListAdapter( this, items );

        if (adapter != null)
            deviceList.setAdapter(adapter);
    }

    /**
     * Created together with the instance, so it binds to the constructing thread's Looper; posted
     * work such as discoveryDone then runs on that UI thread, where the dialog and the list can be
     * touched.
     */
    final Handler uiHandler = new Handler();
    final Runnable discoveryDone = new Runnable() {
        public void run() {
            showScanResult();
        }
    };

    private ProgressDialog progressDialog;




    protected void startScan()
    {
        // This indeterminate progress dialog stays up until showScanResult dismisses it.
        progressDialog = ProgressDialog.show( this, "mobileIPS for Android", "Scanning for BT Devices", true);

        // discoverDevices spins until discovery ends, so it must not run on the main thread, which
        // has to deliver the finishing broadcast.
        new Thread()
        {
            public void run()
            {
                discoveryResult = discoverDevices();

                uiHandler.post( discoveryDone );
            }
        }.start();
    }

    final void showScanResult()
    {
        progressDialog.dismiss();

        // -1 means discovery failed to start and 0 means the scan added no new device; the list is
        // rebuilt only when something was added.
        if (discoveryResult == -1)
            AppHelper.showToast("Bluetooth ERROR (is bluetooth on?)");
        else if (discoveryResult == 0)
            AppHelper.showToast("No Bluetooth devices found");
        else
        {
            showDeviceList();
        }
    }



    private static final int MAX_DEVICES = 50;

    /**
     * Binds logAdapter to logList; it touches a view, so it has to run on the UI thread.
     */
    private final Runnable setListAdapterTask = new Runnable() {
        public void run() {
            logList.setAdapter(logAdapter);
        }
    };


    /**
     * Returns -1 for an index outside 0..deviceCount-1. Otherwise it connects through the
     * reflection path with maxAttempts 5, which is up to six tries, and passes connectSensor's
     * code through.
     */
    private int connectDevice( int devid )
    {
        int returnCode = -1;
        if ((devid >= deviceCount) || (devid < 0)) {
            return returnCode;
        }

        return connectSensor(devices[devid].address, 5, true);
    }

    /**
     * Closes and clears the shared socket, ignoring close errors. Returns -1 only for an
     * out-of-range index and 0 otherwise, even when no socket was open.
     */
    private int disconnectDevice(int devid)
    {
        if ((devid >= deviceCount) || (devid < 0)) {
            return -1;
        }

        if (socket != null)
        {
            try {
                socket.close();
            } catch (IOException e) {}

            socket = null;
        }

        return 0;
    }

    /**
     * Sends mode 1 first, then starts the reader thread and returns 0 at once, without waiting for
     * data.
     */
    private int startReading( int devid )
    {
        processMessage(1, devid, null);

        readThread = new Thread() {
            public void run() {
                logAdapter.add("\n\n### START receiving data from sensor\t###\n\n");

                // Each pass reads at most 1024 bytes and copies exactly len of them into data. A
                // read error or end of stream leaves data null, which sends mode 2 to close the
                // socket and ends the loop; otherwise the packet goes to processMessage as mode 3.
                do {
                    byte[] data = null;

                    try {
                        byte[] buf = new byte[1024];

                        // read returns -1 at end of stream, which is treated as a disconnect.
                        int len = socket.getInputStream().read(buf);
                        if (len < 0)
                            throw new IOException("End of stream");

                        data = new byte[len];

                        System.arraycopy(buf, 0, data, 0, len);

                        logAdapter.add("rcv: " + data);
                        Log.i(logTag, "Sensor: " + len + "B-Data received:" + data);

                    } catch (IOException e) {
                        Log.d(logTag, "StartReadThread: disconnected", e);
                        logAdapter.add("disconnected! " + e);
                    }

                    if (data == null) {
                        logAdapter.add("\n\n### FINISHED receiving data from sensor ###\n\n");
                        processMessage(2, devid, null);

                        break;
                    } else
                        processMessage(3, devid, data);

                } while (true);


            }
        };
        readThread.start();

        return 0;
    }

    /**
     * Handles the modes that startReading sends: 1 on start does nothing beyond returning 0, 2
     * closes the socket and 3 inspects a packet. Returns -1 when devid is not below deviceCount or
     * a mode 3 packet is empty, and 0 otherwise.
     */
    private int processMessage(int mode, int devid, byte[] msg)
    {
        int status = -1;

        if (devid >= deviceCount)
            return status;

        if (mode == 2)
            disconnectDevice(devid);


        if (mode == 3)
        {
            if (msg.length == 0)
                return status;

            // The byte is widened to int before masking, and the mask also drops the sign bits:
            // for a first byte of 0xA7, a is 10 and b is 7.
            int mask = 240;
            // mask first half of first byte.
            int a = (msg[0] & mask) >>> 4;

            mask = 15;
            // mask second half of first byte.
            int b = msg[0] & mask;
        }

        status = 0;

        return status;
    }

    /**
     * Service UUID used by the insecure socket path in connectSensor.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Collects discovered devices and logs connection state changes
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs on the main thread for each registered broadcast. The bonded-device set is read on
        // every call but is only logged for ACL connect and disconnect.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();


            Boolean present = false;

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice btd = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Linear search by address, so a device reported several times during one or more
                // scans is stored only once.
                for (int i = 0; i < deviceCount; i++)
                {
                    if (devices[i].address.compareTo(btd.getAddress()) == 0)
                    {
                        present = true;
                        break;
                    }
                }

                // The new entry goes into the slot at deviceCount before the count grows;
                // constructing DeviceInfo with a kind also shows a toast.
                if (present)
                    return; // already in list
                else
                    devices[deviceCount] = new DeviceInfo(BluetoothConnectActivity.this, btd.getName(), btd.getAddress(), 1);

                deviceCount++;
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // Releases the spin loop in discoverDevices.
                discovering = false;
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                //Device is now connected
                if (pairedDevices.size() == 0) {
                    Log.i("connected", "no paired devices");
                } else {
                    for (BluetoothDevice device : pairedDevices) {
                        Log.i("connected", "paired device name: " + device.getName());
                        Log.i("connected", "paired device address: " + device.getAddress());
                    }
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
            {
                //Device is about to disconnect
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                if (pairedDevices.size() == 0) {
                    Log.i("disconnected", "no paired devices");
                } else {
                    for (BluetoothDevice device : pairedDevices) {
                        Log.i("disconnected", "paired device name: " + device.getName());
                        Log.i("disconnected", "paired device address: " + device.getAddress());
                    }
                }
            }
        }
    };
}
