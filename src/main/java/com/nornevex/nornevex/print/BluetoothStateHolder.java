package com.nornevex.nornevex.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the printer connection: the paired Bluetooth printer and its RFCOMM (serial port profile)
 * socket, opened on the first print and kept for the next.
 */
public class BluetoothStateHolder {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private BluetoothSocket socket;

    public BluetoothStateHolder(Context context) {
        this.context = context;
    }

    /**
     * Returns the open socket to the paired printer, connecting it first if needed.
     *
     * @throws IOException when Bluetooth is off, no printer is paired or the connection fails
     */
    public synchronized BluetoothSocket getSocket() throws IOException {
        if (socket != null && socket.isConnected()) {
            return socket;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null || bonded.isEmpty()) {
            throw new IOException("No paired printer");
        }
        BluetoothDevice printer = bonded.iterator().next();
        socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        socket.connect();
        return socket;
    }

    /**
     * Drops a socket that failed, so that the next print connects again.
     */
    public synchronized void reset() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
