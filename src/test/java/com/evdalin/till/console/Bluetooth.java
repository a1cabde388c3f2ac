/*
 * Plays Bluetooth devices for the console under Robolectric. bond registers a device with the
 * default adapter, and the Device shadow records each RFCOMM socket the app opens, keyed by device
 * address. send and received then act as the device's end of that socket.
 */
package com.evdalin.till.console;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The console's Bluetooth devices: bonded ones and the sockets that the app opens to them. */
class Bluetooth {
    /**
     * Holds the last socket the app opened to each address; a newer one replaces the older.
     */
    private static final Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<>();
    /**
     * Holds every device bonded so far, since each bond sets the adapter's whole bonded list anew.
     */
    private static final Set<BluetoothDevice> bonded = new HashSet<>();

    static String bond(JSONObject in) throws JSONException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(in.getString("address"));
        shadowOf(device).setName(in.getString("name"));
        JSONArray uuids = in.getJSONArray("uuids");
        ParcelUuid[] parcels = new ParcelUuid[uuids.length()];
        for (int i = 0; i < parcels.length; i++)
            parcels[i] = new ParcelUuid(UUID.fromString(uuids.getString(i)));
        shadowOf(device).setUuids(parcels);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        // A new set is passed, so later bonds change bonded and not the set given here.
        shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
        return device.getAddress();
    }

    static int send(JSONObject in) throws JSONException, IOException {
        // ISO-8859-1 maps each character from 0 to 255 to one byte, so data can carry any byte
        // value and the returned count is the byte count.
        byte[] data = in.getString("data").getBytes(StandardCharsets.ISO_8859_1);
        // The app must first have opened a socket to this address. The bytes go into the socket's
        // input side, where the app reads them.
        shadowOf(sockets.get(in.getString("address"))).getInputStreamFeeder().write(data);
        return data.length;
    }

    static String received(JSONObject in) throws JSONException, IOException {
        InputStream sink = shadowOf(sockets.get(in.getString("address"))).getOutputStreamSink();
        // Takes only what is already available, so it does not block; an empty sink gives an empty
        // string.
        byte[] data = new byte[sink.available()];
        int n = sink.read(data);
        return new String(data, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1);
    }

    /** Keeps the socket that the app opens to a device, to play the device's end of it. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @org.robolectric.annotation.RealObject
        private BluetoothDevice realDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The socket is recorded after the shadow has created it.
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            sockets.put(realDevice.getAddress(), socket);
            return socket;
        }
    }
}
