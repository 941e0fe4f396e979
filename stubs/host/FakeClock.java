package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for a BLE clock (a device, not rebuilt): the peripheral side of a bedside clock on Robolectric's
 * Bluetooth shadows. While on air it advertises its name every 100 ms to each scan the app runs; on connectGatt
 * it connects and offers the services of {@link #services()}; it sees each write, read and descriptor write the
 * app makes (by wrapping the app's GATT callback) and answers from its own state. Every packet is logged.
 */
public abstract class FakeClock {
    public static final UUID CCC = uuid("2902");

    protected final Handler main = new Handler(Looper.getMainLooper());
    protected final BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;
    private String name;
    private boolean onAir;
    private final StringBuilder log = new StringBuilder();
    private final List<BluetoothGattService> services = new ArrayList<>();

    protected FakeClock(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** The GATT services this clock offers; built once. */
    protected abstract List<BluetoothGattService> services();

    /** A write the app made to one of this clock's characteristics. */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Sets the value the app reads from a readable characteristic (which needs a value to be read at all). */
    protected void onRead(BluetoothGattCharacteristic characteristic) {
    }

    protected void onNotifyEnabled(BluetoothGattCharacteristic characteristic) {
    }

    public String name() {
        return name;
    }

    /** Advertises under another name from now on (e.g. "SS201 GATT"). */
    public void rename(String newName) {
        name = newName;
        shadowOf(device).setName(newName);
    }

    public String address() {
        return device.getAddress();
    }

    public void putOnAir() {
        if (onAir) return;
        onAir = true;
        main.post(advertise);
    }

    public void takeOffAir() {
        onAir = false;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The link drops as when the clock goes out of range. */
    public void dropLink() {
        if (gatt == null) return;
        log("link dropped");
        shadowOf(gatt).notifyDisconnection(address());
    }

    /** What this clock logged since the last call. */
    public synchronized String takeLog() {
        String s = log.toString();
        log.setLength(0);
        return s;
    }

    protected synchronized void log(String line) {
        log.append(name).append(": ").append(line).append('\n');
    }

    protected static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X ", x));
        return s.toString().trim();
    }

    /** Sends a notification on a characteristic whose notifications the app enabled. */
    protected void notifyApp(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null || !isConnected()) return;
                BluetoothGattDescriptor d = characteristic.getDescriptor(CCC);
                if (d != null && !java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    log("notify dropped (not enabled): " + hex(value));
                    return;
                }
                characteristic.setValue(value);
                log("out " + hex(value));
                app.onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!onAir) return;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled() && !isConnected()) {
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, -50, scanRecord());
                }
            }
            main.postDelayed(this, 100);
        }
    };

    /** Flags and the complete local name, as the clock advertises them. */
    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[3 + 2 + n.length];
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;
        r[3] = (byte) (n.length + 1); r[4] = 0x09;
        System.arraycopy(n, 0, r, 5, n.length);
        return r;
    }

    private void onNewGattConnection(BluetoothGatt g) {
        gatt = g;
        final ShadowBluetoothGatt sg = shadowOf(g);
        app = sg.getGattCallback();
        if (services.isEmpty()) services.addAll(services());
        for (BluetoothGattService s : services) {
            sg.addDiscoverableService(s);
            // a new link starts unsubscribed: the app must enable notifications again
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                BluetoothGattDescriptor d = c.getDescriptor(CCC);
                if (d != null) d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        sg.setGattCallback(new Wrapper());
        log("connect request");
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!onAir) { log("not on air: no connection"); return; }
                log("connected");
                sg.notifyConnection(address());
            }
        }, 50);
    }

    /** The app's callback as the clock sees it: each request reaches the clock first. */
    private class Wrapper extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
            // the phone's stack announces each link change; the app reconnects on ACL_DISCONNECTED
            String action = newState == BluetoothProfile.STATE_CONNECTED
                    ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED;
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            // the shadow calls back inside discoverServices(); a phone calls back later, after the app has
            // armed its discovery time-out (BLEManager clears that flag here), so the answer is posted
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!isConnected()) return;
                    log("services discovered");
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            log("in  " + c.getUuid().toString().substring(4, 8) + " " + hex(value));
            onWrite(c, value);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            onRead(c);
            log("read " + c.getUuid().toString().substring(4, 8) + " " + hex(c.getValue()));
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            log("in  descriptor " + d.getUuid().toString().substring(4, 8) + " " + hex(d.getValue()));
            if (java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                onNotifyEnabled(d.getCharacteristic());
            }
            app.onDescriptorWrite(g, d, status);
        }
    }
}
