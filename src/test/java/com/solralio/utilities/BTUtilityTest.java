/*
 * Runs the Bluetooth set-up against Robolectric's shadow adapter. With Bluetooth off, the set-up
 * reports it at once. With Bluetooth on, it shows a device dialog and waits, so it runs on a pool
 * thread while the test thread drives the main looper, finds the dialog and clicks a row. The
 * first test picks a paired device and checks the returned settings. The second sends discovery
 * broadcasts and checks that only the tapped device gets bonded.
 */
package com.solralio.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solralio.payment_sdk.BluetoothSetupStatus;
import com.solralio.payment_sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BTUtilityTest {

    @Test
    public void bluetoothOffIsRefusedAndAPairedDeviceIsChosenFromTheDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BTUtility utility = new BTUtility(activity, null);

        shadowOf(adapter).setEnabled(false);
        // The first element of the returned list is the status. With the adapter off it is
        // BT_NOT_ENABLED, and the call returns without a dialog, since it runs on the test thread
        // itself.
        assertEquals(BluetoothSetupStatus.BT_NOT_ENABLED, utility.setupBTDevice(false, null).get(0));

        shadowOf(adapter).setEnabled(true);
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(terminal).setName("Terminal 1");
        // With exactly one bonded device, the dialog should list one row carrying its name.
        shadowOf(adapter).setBondedDevices(Set.of(terminal));
        // The set-up waits for the dialog, so it runs off the main thread while this one shows it.
        CompletableFuture<ArrayList<Object>> setup = CompletableFuture.supplyAsync(() -> utility.setupBTDevice(false, null));
        Dialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.paired_devices), ((TextView) dialog.findViewById(R.id.bt_title_text)).getText().toString());
        ListView list = dialog.findViewById(R.id.bt_items_list);
        ListAdapter rows = list.getAdapter();
        assertEquals(1, rows.getCount());
        TextView name = rows.getView(0, null, list).findViewById(R.id.device_name);
        assertEquals("Terminal 1", name.getText().toString());

        list.performItemClick(null, 0, 0);
        // Runs what the click posted to the main looper, so the waiting set-up thread can return
        // its result.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<Object> result = setup.get(10, TimeUnit.SECONDS);
        assertEquals(BluetoothSetupStatus.SUCCESS, result.get(0));
        // The second element is a map of connection settings, keyed by the strings checked below.
        @SuppressWarnings("unchecked") HashMap<String, String> config = (HashMap<String, String>) result.get(1);
        assertEquals("00:11:22:33:44:55", config.get("DEVICE_MAC_ADDRESS_KEY"));
        assertEquals("bluetooth", config.get("DEVICE_CONNECTION_TYPE_KEY"));
    }

    @Test
    public void theTappedDiscoveredDeviceIsTheOneBonded() throws Exception {
        // Location permissions are granted too, because this test discovers devices instead of
        // listing bonded ones.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BTUtility utility = new BTUtility(activity, null);
        CompletableFuture<ArrayList<Object>> setup = CompletableFuture.supplyAsync(() -> utility.setupBTDevice(false, null));
        Dialog dialog = awaitDialog();
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:02");
        for (BluetoothDevice found : new BluetoothDevice[] { first, second }) {
            // createBond is made to succeed for both devices, so only the tap decides which one
            // ends up bonded.
            shadowOf(found).setCreatedBond(true);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            // Idling after each broadcast lets the found-device receiver add its row before the
            // next broadcast is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = dialog.findViewById(R.id.bt_items_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, first.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, second.getBondState());
        // Dismissing the dialog lets the set-up return. The 10 s limit on get turns a set-up that
        // never returns into a failure instead of a hang.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        setup.get(10, TimeUnit.SECONDS);
    }

    /** The dialog that the set-up shows from its own thread. */
    private static Dialog awaitDialog() throws InterruptedException {
        Dialog dialog = null;
        // Up to 200 rounds. Each round advances the main looper by 50 ms and, while no dialog is
        // there, sleeps 50 ms. This gives the set-up thread about 10 s of real time to post its
        // dialog.
        for (int i = 0; i < 200 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            dialog = ShadowDialog.getLatestDialog();
            if (dialog == null) Thread.sleep(50);
        }
        assertNotNull("the set-up shows its dialog", dialog);
        return dialog;
    }
}
