package com.nornevex.nornevex.print;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends a label's ZPL bytes to the printer over the holder's socket, off the UI thread. The
 * listener hears on the UI thread: taskUpdate as the bytes go, taskFinished at the end.
 */
public class ZebraPrintTask {

    private static final int CHUNK = 512;

    private final BluetoothStateHolder bluetoothStateHolder;
    private final byte[] zpl;
    private final PrintTaskListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int bytesSent;

    public ZebraPrintTask(BluetoothStateHolder bluetoothStateHolder, byte[] zpl, PrintTaskListener listener) {
        this.bluetoothStateHolder = bluetoothStateHolder;
        this.zpl = zpl;
        this.listener = listener;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public int getTotalBytes() {
        return zpl.length;
    }

    public void execute() {
        new Thread(() -> {
            boolean success = false;
            try {
                OutputStream out = bluetoothStateHolder.getSocket().getOutputStream();
                for (int start = 0; start < zpl.length; start += CHUNK) {
                    int length = Math.min(CHUNK, zpl.length - start);
                    out.write(zpl, start, length);
                    out.flush();
                    bytesSent = start + length;
                    mainHandler.post(() -> listener.taskUpdate(this));
                }
                success = true;
            } catch (IOException | SecurityException e) {
                Log.e("ZebraPrintTask", "print failed", e);
                bluetoothStateHolder.reset();
            }
            boolean result = success;
            mainHandler.post(() -> listener.taskFinished(result));
        }).start();
    }
}
