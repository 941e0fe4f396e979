package host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the SS501 clock (a device, not rebuilt): advertises as "SS501K SEIKO", connects, offers the
 * date-time characteristic 2a16 in service 1806, accepts the time write (the GATT write response is the
 * "write done" the app gets) and logs the time it was given.
 */
public class SS501Clock extends FakeClock {
    /** The time last written, as year, month, day, hour, minute, second, weekday (1 Monday to 7 Sunday); null before any write. */
    private int[] time;

    public SS501Clock(String address) {
        super(address, "SS501K SEIKO");
    }

    public int[] time() {
        return time;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService s = new BluetoothGattService(uuid("1806"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a16"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return Collections.singletonList(s);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (!c.getUuid().equals(uuid("2a16")) || v.length < 7) return;
        time = new int[] {(v[0] & 0xFF) | (v[1] & 0xFF) << 8, v[2], v[3], v[4], v[5], v[6], v.length > 7 ? v[7] : 0};
        log(String.format("clock set to %04d-%02d-%02d %02d:%02d:%02d weekday %d", time[0], time[1], time[2], time[3], time[4], time[5], time[6]));
    }
}
