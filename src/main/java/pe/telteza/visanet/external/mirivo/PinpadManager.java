package pe.telteza.visanet.external.mirivo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.mirivo.pinpad.Pinpad;

import java.io.IOException;
import java.util.UUID;

import pe.telteza.visanet.manager.Constants;

/**
 * Holds the Bluetooth link to the paired pinpad and the Pinpad opened over it. Lazy singleton.
 */
public class PinpadManager {

    /** Serial Port Profile, the pinpad's RFCOMM service. */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Created on the first getInstance and never cleared; access is guarded by the class lock.
     */
    private static PinpadManager instance;

    private BluetoothSocket socket;
    /**
     * volatile because getPinpad is not synchronized: task threads read it while connect and
     * release write it under the lock.
     */
    private volatile Pinpad pinpad;

    /**
     * The Bluetooth calls need no context, so callers after the first pass null.
     */
    public static synchronized PinpadManager getInstance(Context context) {
        if (instance == null) {
            instance = new PinpadManager();
        }
        return instance;
    }

    /**
     * The connected pinpad, or null when none is connected.
     */
    public Pinpad getPinpad() {
        return pinpad;
    }

    /**
     * Connects the paired pinpad (a bonded device whose name has the pinpad model), dropping any
     * earlier link first. Blocks while the socket connects, so it is called off the UI thread.
     * Returns 0, or the error code: 503 no Bluetooth, 508 Bluetooth off, 504 no paired pinpad,
     * 502 the connection failed.
     */
    public synchronized int connect() {
        // The old link is closed first, so an early return below never leaves an earlier pinpad in
        // place.
        release();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return Constants.CODE_MPOS_MESSAGE_NO_BLUETOOTH;
        }
        if (!adapter.isEnabled()) {
            return Constants.CODE_MPOS_MESSAGE_BLUETOOTH_OFF;
        }
        try {
            BluetoothDevice device = null;
            // The first bonded device whose name contains the model is used; with several paired,
            // the set's order decides.
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                String name = bonded.getName();
                if (name != null && name.contains(Constants.PINPAD_MODEL)) {
                    device = bonded;
                    break;
                }
            }
            if (device == null) {
                return Constants.CODE_MPOS_MESSAGE_NOT_FOUND;
            }
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            // Set only after the socket connects, so getPinpad never returns a pinpad over an
            // unconnected socket.
            pinpad = new Pinpad(socket.getInputStream(), socket.getOutputStream());
            return 0;
        } catch (IOException | SecurityException e) {
            // SecurityException: the Bluetooth permission was not granted.
            e.printStackTrace();
            // Closes a half-open socket so the next connect starts from nothing.
            release();
            return Constants.CODE_MPOS_MESSAGE_NO_PAIR;
        }
    }

    /**
     * Closes the link; getPinpad gives null until the next connect.
     */
    public synchronized void release() {
        // Cleared before the socket is closed, so readers stop getting the pinpad first.
        pinpad = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when close throws, so a later release does not close it again.
            socket = null;
        }
    }
}
