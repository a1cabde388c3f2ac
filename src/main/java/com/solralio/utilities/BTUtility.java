/*
 * Guides an Android app through choosing a Bluetooth payment terminal and, when BTPAN is
 * requested, finding that terminal's IPv4 address on the Bluetooth PAN link. It returns a status
 * and a string map of connection settings. setupBTDevice is the entry point. It checks the
 * adapter, then either reuses a saved device or shows a dialog of paired or discovered devices,
 * and for BTPAN it reads the bt-pan interface and the neighbour table. The broadcast receivers and
 * the list click handlers write the choice into the shared deviceConfig map and dismiss iDialog,
 * while the calling thread waits on a CountDownLatch that the dialog's dismiss listener releases.
 * The Context is cast to Activity for dialogs, toasts and permission requests, so it must be one.
 */
package com.solralio.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solralio.payment_sdk.BluetoothSetupStatus;
import com.solralio.payment_sdk.DeviceScanListenerInterface;
import com.solralio.payment_sdk.DeviceScannerInterface;
import com.solralio.payment_sdk.PsdkDeviceInformation;
import com.solralio.payment_sdk.R;
import com.solralio.platform.LogLevel;
import com.solralio.platform.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * BT Utility class
 */
public class BTUtility {

    private static final String TAG = "BTUtility";

    /**
     * Network scanner used only by getIPFromScan to look for hosts reachable from the PAN
     * interface address.
     */
    private final DeviceScannerInterface mDeviceScanner;

    private final Context mContext;
    /**
     * Address picked by the neighbour-table lookup, by a one-result scan or by a click in the IP
     * list; setupBTDevice copies it into deviceConfig under DEVICE_ADDRESS_KEY.
     */
    private String selectedIP;
    /**
     * Replaced with a fresh count-of-one latch for every scan; NetworkListener.scanEnded counts it
     * down so getIPFromScan can block until the scan finishes.
     */
    private CountDownLatch ipScannerLatch;
    /**
     * Filled by NetworkListener.deviceFound and cleared at the start of each getIPFromScan;
     * addresses are appended in report order without removing duplicates.
     */
    private ArrayList<String> IPList = new ArrayList<>();
    /**
     * List view of the dialog currently being built; null until the first dialog exists, and then
     * repointed whenever a new dialog is built.
     */
    private ListView generalLV = null;
    /**
     * Most recently created dialog. Each dialog step overwrites it, and the click handlers and
     * pairing receiver dismiss whichever one it currently holds.
     */
    private Dialog iDialog = null;
    /**
     * Result map returned as the second element of setupBTDevice's list. Keys used here are
     * DEVICE_MAC_ADDRESS_KEY, DEVICE_ADDRESS_KEY, DEVICE_CONNECTION_TYPE_KEY and
     * DEVICE_ADDRESS_TYPE_KEY. The same instance is cleared and refilled by every call, so a map a
     * caller kept from an earlier call changes with the next one.
     */
    private HashMap<String, String> deviceConfig = new HashMap<>();
    /**
     * Devices reported by discovery in arrival order; a row index in the discovery list is an
     * index into this list.
     */
    private ArrayList<BluetoothDevice> mBTDevices = new ArrayList<>();

    /**
     * Scan callbacks handed to mDeviceScanner: found addresses go into IPList and the end of the
     * scan releases ipScannerLatch.
     */
    private class NetworkListener extends DeviceScanListenerInterface {

        @Override
        public void scanStarted() {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - Network device scan started.");
        }

        @Override
        public void deviceFound(String identifier, PsdkDeviceInformation information) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - " + "Network device found. identifier: " + identifier + " device: "+information.getAddress());
            // Only the address is stored; the identifier is logged and dropped.
            IPList.add(information.getAddress());
        }

        @Override
        public void deviceLost(String identifier) {
            Logger.log(LogLevel.LOG_DEBUG,  "BTUtility - Network device lost.");
        }

        @Override
        public void scanEnded(int status, String highLevelMessage) {
            // Counted down before the status is checked, so getIPFromScan wakes on a failed scan
            // too, with whatever addresses arrived before the failure.
            ipScannerLatch.countDown();
            if (status != 0) {
                Logger.log(LogLevel.LOG_DEBUG, "BTUtility - Error performing network scan. " + status + ": " + highLevelMessage);
            } else {
                Logger.log(LogLevel.LOG_DEBUG, "BTUtility - Network device scan complete.");
            }
        }
    }

    /**
     * Registered in the constructor for bond-state changes. When a device becomes BOND_BONDED, its
     * MAC becomes the selection and the dialog is dismissed, releasing setupBTDevice's latch.
     * BOND_NONE also dismisses but records nothing, so setupBTDevice then finds no MAC and reports
     * that no device was selected.
     */
    private final BroadcastReceiver pairingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action != null && action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - pairing: BOND_BONDED " + device.getAddress());
                    deviceConfig.put("DEVICE_MAC_ADDRESS_KEY", device.getAddress());
                    if(iDialog != null) {
                        iDialog.dismiss();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - pairing: BOND_BONDING");
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - pairing: BOND_NONE");
                    if(iDialog != null) {
                        iDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Registered by discover for ACTION_FOUND. Each found device is appended and a new adapter is
     * built over the whole mBTDevices list, so the list shows every device seen so far, repeats
     * included. A click only starts pairing; the selection is made later by
     * pairingBroadcastReceiver when the bond completes.
     */
    private final BroadcastReceiver discoveryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive: ACTION FOUND");
            if(action.equals(BluetoothDevice.ACTION_FOUND)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mBTDevices.add(device);
                Log.d(TAG, "onReceive: " + device.getName() + ": " + device.getAddress());
                DeviceListAdapter deviceListAdapter = new DeviceListAdapter(mContext, R.layout.device_adapter_view, mBTDevices);
                generalLV.setAdapter(deviceListAdapter);
                generalLV.setOnItemClickListener((adapterView, view, i, l) -> {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - itemClick: You Clicked on a device.");
                    // createBond returns at once and pairing runs asynchronously; position i
                    // matches mBTDevices because the adapter wraps that same list.
                    mBTDevices.get(i).createBond();
                });
            }
        }
    };

    /**
     * Registered in the constructor; it only logs scan-mode changes. A missing extra yields
     * BluetoothAdapter.ERROR, which matches no case and is ignored.
     */
    private final BroadcastReceiver discoverableBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                    int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
                    switch (mode) {
                        case BluetoothAdapter.SCAN_MODE_NONE:
                            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: disabled, not able to receive connections");
                            break;
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: disabled, able to receive connection");
                            break;
                        case BluetoothAdapter.STATE_CONNECTED:
                            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: connected");
                            break;
                        case BluetoothAdapter.STATE_CONNECTING:
                            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: connecting...");
                            break;
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: enabled");
                            break;
                    }
                }
            }
        }
    };

    /**
     * Registers the pairing and scan-mode receivers at once, so each instance needs a matching
     * unregisterReceivers call before the Context goes away.
     */
    public BTUtility(Context context, DeviceScannerInterface deviceScanner) {

        this.mContext = context;
        this.mDeviceScanner = deviceScanner;
        context.registerReceiver(pairingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        context.registerReceiver(discoverableBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
    }

    /**
     * Three outcomes: throws when the device has no Bluetooth adapter, false when the adapter is
     * off, true when it is on. setupBTDevice reports both failures as BT_NOT_ENABLED but with
     * different toasts.
     */
    private boolean isEnabled() throws Exception {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //Check does it have the hardware
        if (mBluetoothAdapter == null) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - bluetooth: " + "no capabilities");
            throw new Exception("Bluetooth not available");
        }

        //Check is it enabled
        if (!mBluetoothAdapter.isEnabled()) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - bluetooth: " + "not enabled");
            return false;
        }

        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - bluetooth: " + "enabled");
        return true;
    }

    /**
     * Both branches end the same way: request location permission if needed, start discovery and
     * register discoveryBroadcastReceiver. When a discovery is already running it is cancelled
     * first so that a fresh one begins. setupBTDevice calls this on the UI thread while building
     * its dialog.
     */
    public void discover(){
        Log.d(TAG, "btnDiscover: Looking for unpaired devices");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter.isDiscovering()){
            adapter.cancelDiscovery();
            Log.d(TAG, "btnDiscover: Canceling discovery");
            checkBTPermissions();
            adapter.startDiscovery();
            IntentFilter discoverDevicesIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(discoveryBroadcastReceiver, discoverDevicesIntent);
        } else {
            checkBTPermissions();
            adapter.startDiscovery();
            IntentFilter discoverDevicesIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(discoveryBroadcastReceiver, discoverDevicesIntent);
        }
    }

    /**
     * On API 23 and later, a missing fine or coarse location permission triggers a request to the
     * Activity. The user's answer arrives in the Activity's permission callback, not here.
     */
    private void checkBTPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int permissionCheck = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionCheck += mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // checkSelfPermission gives 0 when granted and -1 when denied, so the sum is 0 only if
            // both are granted; fine granted and coarse denied gives 0 + -1 = -1, which triggers
            // the request.
            if (permissionCheck != 0) {
                ((Activity)mContext).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001); //Any number
            }
        }else{
            Log.d(TAG, "checkBTPermissions: No need to check permissions. SDK version < M.");
        }
    }

    /**
     * Exact, case-sensitive comparison of the MAC string with each bonded device's address; an
     * empty bonded set returns false.
     */
    private boolean isDevicePaired(String deviceMacAddress) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - paired: " + "device name: " + device.getName() + ", address: " + device.getAddress());
            if (deviceMacAddress.equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the dialog list with a snapshot of the bonded devices. A click stores that device's
     * MAC in deviceConfig and dismisses the dialog, which releases setupBTDevice's latch. Without
     * a list view it only logs and returns.
     */
    private void showPairedDevices() {
        if(generalLV == null){
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - paired: " + "no ListView defined for paired list");
            return;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> items = new ArrayList<>();
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - paired: device name: " + bluetoothDevice.getName() + ", address: " + bluetoothDevice.getAddress());
            items.add(bluetoothDevice);
        }
        DeviceListAdapter deviceListAdapter = new DeviceListAdapter(mContext, R.layout.device_adapter_view, items);
        generalLV.setAdapter(deviceListAdapter);
        generalLV.setOnItemClickListener((parent, view, position, id) -> {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - "+ "itemClick: You Clicked on a device.");
            String deviceName = items.get(position).getName();
            String deviceAddress = items.get(position).getAddress();
            deviceConfig.put("DEVICE_MAC_ADDRESS_KEY", deviceAddress);
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - "+ "itemClick: deviceName = " + deviceName);
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - "+ "itemClick: deviceAddress = " + deviceAddress);
            if(iDialog != null) {
                iDialog.dismiss();
            }
        });
    }

    /**
     * Shows the scanned addresses; a click sets selectedIP and dismisses the dialog, which counts
     * down getIPFromScan's listLatch. Without a list view it only logs and returns.
     */
    private void showIPList(ArrayList<String> items){
        if(generalLV == null){
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - ips: " + "no ListView defined for paired list");
            return;
        }
        IPListAdapter ipListAdapter = new IPListAdapter(mContext, R.layout.ip_adapter_view, items);
        generalLV.setAdapter(ipListAdapter);
        generalLV.setOnItemClickListener((parent, view, position, id) -> {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - "+ "itemClick: You Clicked on a device.");
            selectedIP = items.get(position);
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - "+ "itemClick: ip address = " + selectedIP);
            if(iDialog != null) {
                iDialog.dismiss();
            }
        });
    }

    /**
     * Opens the system prompt asking the user to make this phone discoverable for 300 seconds; the
     * outcome reaches discoverableBroadcastReceiver as a scan-mode change.
     */
    private void enableDiscoverability() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        mContext.startActivity(discoverableIntent);
        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: enabling...");
    }

    private HashMap<String, String> getPanInterfaceInfo(){

        HashMap<String, String> ipMap = new HashMap<>();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if(interfaces == null) {
                Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getPanInterfaceInfo: " + "No interfaces found");
                return ipMap;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(!networkInterface.getName().equals("bt-pan")) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress address = interfaceAddress.getAddress();
                    String mask = address.getHostAddress() + "/" + interfaceAddress.getNetworkPrefixLength();
                    if (address instanceof Inet4Address) {
                        ipMap.put("ipv4", mask);
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getPanInterfaceInfo: " + "Interface address with mask (IPv4): " + mask);
                    } else if (address instanceof Inet6Address) {
                        ipMap.put("ipv6", mask);
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getPanInterfaceInfo: " + "Interface address with mask (IPv6): " + mask);
                    }
                }
            }
        } catch (SocketException e) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getPanInterfaceInfo: " + "Error getting network interfaces: " + e.getMessage());
        }
        return ipMap;
    }

    private void showToast(String message) {
        ((Activity) mContext).runOnUiThread(() -> {
            Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
            toast.show();
        });
    }

    /**
     * Runs the ip neigh command and scans its output lines. A line matches when it mentions bt-pan
     * and contains the MAC, compared case-insensitively. The first IPv4 match is returned and IPv6
     * entries are skipped. Null is returned when nothing matches or any exception occurs.
     */
    private String getIPForMacAddress(String address){
        String ip = null;

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ip neigh");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPForMacAddress: " + "getting ARP table");
            while ((line = reader.readLine()) != null) {
                Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPForMacAddress: " + "entry: " + line);
                if (line.contains("bt-pan") && line.toLowerCase().contains(address.toLowerCase())) {
                    String candidate = line.split(" ")[0];
                    // Given a literal address, getByName only parses it, so this step classifies
                    // the candidate as IPv4 or IPv6 without a name lookup.
                    InetAddress inetAddress = InetAddress.getByName(candidate);
                    if(inetAddress instanceof Inet4Address) {
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPForMacAddress: " + "found address IPv4: " +inetAddress.getHostAddress());
                        ip = candidate;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPForMacAddress: " + "error getting addresses from ARP table:" + e.getMessage());
        } finally {
            // Closes the process's streams.
            if (process != null) process.destroy();
        }
        if(ip == null) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPForMacAddress: " + "no ip found for mac address: " + address);
        }
        return ip;
    }

    /**
     * Expects the map from getPanInterfaceInfo to hold "ipv4"; without that key, get returns null
     * and the split throws. It scans from the phone's PAN address and blocks until the scan ends.
     * Zero results only show a toast, one result is picked automatically, and several open a
     * dialog and block again until it closes. Because it waits for work posted to the UI thread,
     * it must run on another thread.
     */
    private void getIPFromScan(HashMap<String,String> ipv4){
        IPList.clear();
        NetworkListener networkListener = new NetworkListener();
        HashMap<String, String> parameters = new HashMap<>();
        String subnet = ipv4.get("ipv4").split("/")[0];
        parameters.put("DEVICE_ADDRESS_KEY", subnet);
        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPFromScan: staring to scan");
        showToast(mContext.getResources().getString(R.string.starting_ip_scan));
        // The latch is created before StartScan so that a scanEnded arriving straight away still
        // finds it.
        ipScannerLatch = new CountDownLatch(1);
        mDeviceScanner.StartScan(networkListener, parameters);
        try {
            ipScannerLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (IPList.isEmpty()) {
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPFromScan: scanning returned no IPs");
            showToast(mContext.getResources().getString(R.string.scan_returned_no_ip));
        } else if (IPList.size() == 1) {
            selectedIP = IPList.get(0);
            Logger.log(LogLevel.LOG_DEBUG, "BTUtility - getIPFromScan: scanning returned one IP: " + selectedIP);
            showToast(mContext.getResources().getString(R.string.scan_returned_one_ip) + selectedIP);
        } else {
            // Cleared so that closing the list without a click leaves no address selected.
            selectedIP = null;
            CountDownLatch listLatch = new CountDownLatch(1);
            ((Activity) mContext).runOnUiThread(() -> {
                iDialog = new Dialog(mContext);
                iDialog.setContentView(R.layout.bt_auto);
                iDialog.setTitle(mContext.getResources().getString(R.string.scanned_ip));
                generalLV = iDialog.findViewById(R.id.bt_items_list);
                TextView tittleText = iDialog.findViewById(R.id.bt_title_text);
                tittleText.setText(mContext.getResources().getString(R.string.scanned_ip));
                showIPList(IPList);
                iDialog.setOnDismissListener(dialog -> {
                    listLatch.countDown();
                });
                iDialog.show();
            });
            try {
                // Released only by the dialog's dismiss listener, whether the dialog closes
                // through a row click or by the user cancelling it.
                listLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All three calls share one try block. discoveryBroadcastReceiver is registered only after
     * discover and is also unregistered by the selection dialog's dismiss listener, so its call
     * often throws. Keeping it last means the first two are already released when that happens.
     */
    public void unregisterReceivers() {
        Logger.log(LogLevel.LOG_DEBUG,"BTUtility - unregisterReceivers: unregistering");
        try {
            mContext.unregisterReceiver(discoverableBroadcastReceiver);
            mContext.unregisterReceiver(pairingBroadcastReceiver);
            mContext.unregisterReceiver(discoveryBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - unregisterReceivers: exception: " + e);
        }
    }

    /**
     * Returns a two-element list: a BluetoothSetupStatus, then deviceConfig. The method blocks on
     * latches while dialogs run through runOnUiThread, so it must be called off the UI thread;
     * otherwise the wait would stop the dismiss from ever being handled.
     */
    public ArrayList<Object> setupBTDevice(boolean btpan, PsdkDeviceInformation savedState){
        ArrayList<Object> retObjects = new ArrayList<>();
        // Clears the selection state of any earlier call so that an old MAC or device list cannot
        // leak into this result.
        deviceConfig.clear();
        mBTDevices.clear();
        //check if bluetooth been enabled
        try {
            if(!isEnabled()) {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: " + " Bluetooth not enabled " + BluetoothSetupStatus.BT_NOT_ENABLED);
                showToast(mContext.getResources().getString(R.string.bt_not_enabled));
                retObjects.add(BluetoothSetupStatus.BT_NOT_ENABLED);
                retObjects.add(deviceConfig);
                return retObjects;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: exception: " + e.getMessage());
            showToast(mContext.getResources().getString(R.string.bt_not_available));
            retObjects.add(BluetoothSetupStatus.BT_NOT_ENABLED);
            retObjects.add(deviceConfig);
            return retObjects;
        }
        //check if a previously saved device  is available
        if(savedState != null && savedState.getMacAddress() != null && !savedState.getMacAddress().isEmpty()) {
            deviceConfig.put("DEVICE_MAC_ADDRESS_KEY", savedState.getMacAddress());
            if(savedState.getConnectionType().equals("tcpip")){
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: was used as BTPAN");
                deviceConfig.put("DEVICE_ADDRESS_KEY", savedState.getAddress());
            }
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: from saved state "+deviceConfig);
            //check if a previously saved device is paired
            if (!isDevicePaired(deviceConfig.get("DEVICE_MAC_ADDRESS_KEY"))) {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: saved device not paired");
                showToast(mContext.getResources().getString(R.string.saved_device_not_paired));
                retObjects.add(BluetoothSetupStatus.SAVED_DEVICE_NOT_CONNECTED);
                retObjects.add(deviceConfig);
                return retObjects;
            }
        } else {
            //no previously saved device, let the user pick one
            CountDownLatch latch = new CountDownLatch(1);
            ((Activity) mContext).runOnUiThread(() -> {
                iDialog = new Dialog(mContext);
                iDialog.setContentView(R.layout.bt_auto);
                generalLV = iDialog.findViewById(R.id.bt_items_list);
                TextView titleText = iDialog.findViewById(R.id.bt_title_text);
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                //if no paired device exists, scan for new devices
                if (bondedDevices.isEmpty()) {
                    iDialog.setTitle(mContext.getResources().getString(R.string.discovered_devices));
                    titleText.setText(mContext.getResources().getString(R.string.discovered_devices));
                    discover();

                } else {
                    //a paired device exists, display list of paired devices
                    iDialog.setTitle(mContext.getResources().getString(R.string.paired_devices));
                    titleText.setText(mContext.getResources().getString(R.string.paired_devices));
                    showPairedDevices();
                }
                // Runs in both branches, so the user is asked to make the phone discoverable every
                // time the picker opens.
                enableDiscoverability();

                // The dialog may have come from the paired-list path, where
                // discoveryBroadcastReceiver was never registered; the catch absorbs that case.
                // Clearing mBTDevices before releasing the latch leaves no discovery results for
                // the next call.
                iDialog.setOnDismissListener(dialog -> {
                    try {
                        mContext.unregisterReceiver(discoveryBroadcastReceiver);
                    } catch (Exception e) {
                        Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: " + "discoveryBroadcastReceiver is not registered");
                    }
                    mBTDevices.clear();
                    latch.countDown();
                });
                iDialog.show();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Both paths meet here. A saved device arrives only if it is paired, and a picked device
        // only if a click or bond wrote its MAC.
        if(deviceConfig.get("DEVICE_MAC_ADDRESS_KEY") != null && !deviceConfig.get("DEVICE_MAC_ADDRESS_KEY").isEmpty()) {
            // now we have a device selected in deviceConfig
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: got a selected device "+deviceConfig);
            //check if the terminal is used over plain bluetooth or over BTPAN
            if(!btpan) {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: not a BTPAN prepare request");
                // Plain Bluetooth needs no IP, so the MAC alone completes the setup.
                deviceConfig.put("DEVICE_CONNECTION_TYPE_KEY", "bluetooth");
                retObjects.add(BluetoothSetupStatus.SUCCESS);
                retObjects.add(deviceConfig);
                return retObjects;
            }
            //display an info prompt and wait until it is dismissed
            CountDownLatch latch = new CountDownLatch(1);
            ((Activity) mContext).runOnUiThread(() -> {
                iDialog = new Dialog(mContext);
                iDialog.setContentView(R.layout.info);
                Button btnOk = iDialog.findViewById(R.id.bt_info_ok);
                iDialog.setTitle(mContext.getResources().getString(R.string.info));
                btnOk.setOnClickListener(v -> {
                    iDialog.dismiss();
                });
                iDialog.setOnDismissListener(dialog -> {
                    latch.countDown();
                });
                iDialog.show();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // check if we have an IPv4 BTPAN interface
            HashMap<String, String> netInterface = getPanInterfaceInfo();
            // Without an IPv4 address on bt-pan there is no tethered link to reach the terminal
            // over, so the result is TETHERING_NOT_ENABLED.
            if (!netInterface.containsKey("ipv4")) {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: no IPv4 BTPAN interface");
                showToast(mContext.getResources().getString(R.string.net_not_tethered));
                retObjects.add(BluetoothSetupStatus.TETHERING_NOT_ENABLED);
                retObjects.add(deviceConfig);
                return retObjects;
            }
            //check if an IP is already saved or has to be looked up
            if(deviceConfig.get("DEVICE_ADDRESS_KEY") != null && !deviceConfig.get("DEVICE_ADDRESS_KEY").isEmpty()) {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: has IP assigned and ready to use");
                deviceConfig.put("DEVICE_CONNECTION_TYPE_KEY", "tcpip");
                deviceConfig.put("DEVICE_ADDRESS_TYPE_KEY", "BTPAN");
                retObjects.add(BluetoothSetupStatus.SUCCESS);
                retObjects.add(deviceConfig);
                return retObjects;
            }
            // look up the device IP in the local ARP table
            selectedIP = getIPForMacAddress(deviceConfig.get("DEVICE_MAC_ADDRESS_KEY"));
            if (selectedIP == null) {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: No suitable ip found or selected");
                showToast(mContext.getResources().getString(R.string.no_ip_selected));
                retObjects.add(BluetoothSetupStatus.NETWORK_SCAN_FAILED);
                retObjects.add(deviceConfig);
                return retObjects;
            }
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: selected ip " + selectedIP);
            deviceConfig.put("DEVICE_ADDRESS_KEY", selectedIP);
            deviceConfig.put("DEVICE_CONNECTION_TYPE_KEY", "tcpip");
            deviceConfig.put("DEVICE_ADDRESS_TYPE_KEY", "BTPAN");
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: device has been selected and ready " + deviceConfig);
            retObjects.add(BluetoothSetupStatus.SUCCESS);
            retObjects.add(deviceConfig);
            return retObjects;
        }
        else{
            // Reached when the dialog closed without any MAC being recorded, for example after a
            // cancel or a failed bond.
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - setupBTDevice: no device was selected");
            showToast(mContext.getResources().getString(R.string.no_suitable_device));
            retObjects.add(BluetoothSetupStatus.SAVED_DEVICE_NOT_CONNECTED);
            retObjects.add(deviceConfig);
            return retObjects;
        }
    }
}
