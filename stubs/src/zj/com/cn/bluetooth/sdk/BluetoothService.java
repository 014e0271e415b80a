// Stand-in for the zj Bluetooth printer SDK, which no registry serves here: only the members this app calls.
package zj.com.cn.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connects to a printer over Bluetooth SPP (RFCOMM) on a worker thread and writes bytes to it.
 * Reports to the Handler: what 1 = state change (arg1 the new state), 5 = toast (Bundle "toast"),
 * 6 = connection lost, 7 = unable to connect.
 */
public class BluetoothService {

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_TOAST = 5;
    private static final int MESSAGE_CONNECTION_LOST = 6;
    private static final int MESSAGE_UNABLE_CONNECT = 7;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private int state = STATE_NONE;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    public synchronized void connect(final BluetoothDevice device) {
        closeSocket();
        setState(STATE_CONNECTING);
        new Thread("BluetoothService connect") {
            @Override
            public void run() {
                BluetoothSocket newSocket = null;
                try {
                    newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    newSocket.connect();
                    connected(newSocket, newSocket.getOutputStream());
                } catch (IOException e) {
                    if (newSocket != null) {
                        try {
                            newSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    setState(STATE_NONE);
                    handler.sendEmptyMessage(MESSAGE_UNABLE_CONNECT);
                }
            }
        }.start();
    }

    private synchronized void connected(BluetoothSocket newSocket, OutputStream newOut) {
        socket = newSocket;
        out = newOut;
        setState(STATE_CONNECTED);
    }

    /** Writes the bytes to the printer at once; nothing is sent while not connected. */
    public synchronized void write(byte[] data) {
        if (state != STATE_CONNECTED) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            // This stub finds a lost link only here, when a write fails, because it runs no thread
            // that reads from the socket; the library's service also reads incoming data on a
            // connected thread and reports a lost connection when that read fails, even if nothing
            // is written.
            closeSocket();
            setState(STATE_NONE);
            Message message = handler.obtainMessage(MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Utracono połączenie z drukarką");
            message.setData(bundle);
            handler.sendMessage(message);
            handler.sendEmptyMessage(MESSAGE_CONNECTION_LOST);
        }
    }

    public synchronized void stop() {
        closeSocket();
        setState(STATE_NONE);
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
