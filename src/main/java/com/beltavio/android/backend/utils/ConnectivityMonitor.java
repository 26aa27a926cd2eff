package com.beltavio.android.backend.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Polls the current network state and reports connectivity,
 * roaming and the kind of the active network.
 *
 */
public class ConnectivityMonitor {

    /**
     * Not used by the shown code.
     */
    private static final String TAG = ConnectivityMonitor.class.getSimpleName();

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    private boolean changed;

    private boolean roaming, connected, mobileNetwork, failover, threeGOrBetter, fourG;

    /**
     * Managers are fetched once and cached; a null context will throw here.
     */
    private void refreshNetworkState(){

        final Context context = AppHelper.getContext();

        if(connectivityManager==null){
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if(wifiManager==null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        if(connectivityManager!=null){
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            updateFromInfo(networkInfo);
        }
        else {
            Log.w("LVLDL", "couldn't get connectivity manager to poll network state");
        }
    }

    /**
     * Sets changed when any tracked flag differs; it is only ever set, never cleared here.
     */
    private void updateFromInfo(NetworkInfo networkInfo){
        final boolean was_connected = connected;
        final boolean was_failover = failover;
        final boolean was_mobileNetwork = mobileNetwork;
        final boolean was_roaming = roaming;
        final boolean was_3GOrBetter = threeGOrBetter;

        if(networkInfo!=null){
            roaming = networkInfo.isRoaming();
            failover = networkInfo.isFailover();
            connected = networkInfo.isConnected();
            classifyCellular(networkInfo.getType(),networkInfo.getSubtype());
        }
        else {
            // No active network counts as disconnected with no cellular traits.
            roaming = failover = connected = false;
            // Type -1 matches no case, so the mobile, 3G and 4G flags keep their previous values.
            classifyCellular(-1,-1);
        }
        changed = changed || (was_connected != connected||
                was_failover != failover||
                was_mobileNetwork != mobileNetwork||
                was_roaming != roaming||
                was_3GOrBetter != threeGOrBetter);
    }

    /** Classifies the network by type and subtype (mobile, 3G or better, 4G)
     * @param type as passed to updateFromInfo
     * @param subtype as passed to updateFromInfo
     */
    private void classifyCellular(int type, int subtype){
        // Type 0 is the mobile network type. Mobile subtypes outside the listed ones still count
        // as mobile.
        switch (type){
            case 0 :
                mobileNetwork = true;
                switch (subtype){
                    case 1 : // TelephonyManager.NETWORK_TYPE_GPRS
                    case 2 : // TelephonyManager.NETWORK_TYPE_EDGE
                    case 4 : // TelephonyManager.NETWORK_TYPE_CDMA
                    case 7 : // TelephonyManager.NETWORK_TYPE_1xRTT
                    case 11 : // TelephonyManager.NETWORK_TYPE_IDEN
                        threeGOrBetter = false;
                        fourG = false;
                        break;
                    case 3 : // TelephonyManager.NETWORK_TYPE_UMTS
                    case 5 : // TelephonyManager.NETWORK_TYPE_EVDO_0
                    case 6 : // TelephonyManager.NETWORK_TYPE_EVDO_A
                    case 8 : // TelephonyManager.NETWORK_TYPE_HSDPA
                    case 9 : // TelephonyManager.NETWORK_TYPE_HSUPA
                    case 10 : // TelephonyManager.NETWORK_TYPE_HSPA
                        threeGOrBetter = true;
                        fourG = false;
                        break;
                    case 13 : // TelephonyManager.NETWORK_TYPE_LTE
                    case 14 : // TelephonyManager.NETWORK_TYPE_EHRPD
                    case 15 : // TelephonyManager.NETWORK_TYPE_HSPAP
                        threeGOrBetter = true;
                        fourG = true;
                        break;
                    default :
                        mobileNetwork = true;
                        threeGOrBetter = false;
                        fourG = false;
                        break;
                }
                break;
            case 1 : // ConnectivityManager.TYPE_WIFI
            case 7 : // ConnectivityManager.TYPE_BLUETOOTH
            case 9 : // ConnectivityManager.TYPE_ETHERNET
                mobileNetwork = false;
                threeGOrBetter = false;
                fourG = false;
                break;
            // WiMAX is treated as a fast mobile network.
            case 6 : // ConnectivityManager.TYPE_WIMAX
                mobileNetwork = true;
                threeGOrBetter = true;
                fourG = true;
                break;
        }
    }

    /**
     * @return true if there is a connection to the internet
     * through a non-cellular network (that is, wifi, ethernet).
     */
    public boolean isWifiConnected(){
        // Each query polls the system afresh, so results are not cached between calls.
        refreshNetworkState();
        // Anything not classed as mobile counts here, including Bluetooth and Ethernet, and
        // unknown types keep the previous flag.
        return connected && !mobileNetwork;
    }

    /**
     * @return true if there is any connection to the internet
     */
    public boolean isConnected(){
        refreshNetworkState();
        return connected;
    }

    /**
     * @return  true if the active network is roaming,
     * according to the current network info
     */
    public boolean isRoaming(){
        refreshNetworkState();
        return roaming;
    }

}
