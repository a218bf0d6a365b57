/*
 * Stand-in for a Bluetooth LE device: a Skale scale or one of the sensors that the handlers of
 * com.calterex.btsmart serve. No such device is on these machines, so this plays one on
 * Robolectric's Bluetooth shadows, for the tests and the example only; it is not part of the
 * library. It advertises under the name it is given, accepts a GATT connection, serves the
 * characteristics it is given (values to read, characteristics that notify or take writes, with
 * their configuration descriptors), answers RSSI and notifies when its caller says so.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class StandInPeripheral {

    private static final UUID CCC = BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid();

    private final BluetoothDevice mDevice;
    private final String mName;
    private final List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
    private BluetoothGatt mGatt;
    private int mRssi = -60;

    /** Readies the phone's side: Bluetooth on and the Bluetooth LE feature present. */
    public static void enableBluetooth(Context context) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** name may be null, for a device that tells no name. */
    public StandInPeripheral(String address, String name) {
        mName = name;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /**
     * A scale: the weight scale service with its measure and button notifications and its command
     * characteristic, and the battery service with its level.
     */
    public static StandInPeripheral scale(String address, String name, int batteryLevel) {
        StandInPeripheral scale = new StandInPeripheral(address, name);
        scale.serve(BtSmartUuid.WEIGHTSCALE_SERVICE, BtSmartUuid.WEIGHTSCALE_MEASURE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        scale.serve(BtSmartUuid.WEIGHTSCALE_SERVICE, BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        scale.serve(BtSmartUuid.WEIGHTSCALE_SERVICE, BtSmartUuid.WEIGHTSCALE_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        scale.serve(BtSmartUuid.BATTERY_SERVICE, BtSmartUuid.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {(byte) batteryLevel});
        return scale;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    /**
     * Serves a characteristic, in its service, with the given properties and value to read. One
     * that notifies or indicates gets its client characteristic configuration descriptor.
     */
    public void serve(BtSmartUuid service, BtSmartUuid characteristic, int properties, byte[] value) {
        BluetoothGattService gattService = find(service.getUuid());
        if (gattService == null) {
            gattService = new BluetoothGattService(service.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mServices.add(gattService);
        }
        BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(characteristic.getUuid(), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattCharacteristic.setValue(value);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
            gattCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(gattCharacteristic);
    }

    /** The characteristic's value now: the one served, or the last one written to it. */
    public byte[] valueOf(BtSmartUuid service, BtSmartUuid characteristic) {
        return find(service.getUuid()).getCharacteristic(characteristic.getUuid()).getValue();
    }

    /** Advertises, with the name if any, to every scan started from now on. */
    public void advertise() {
        byte[] name = mName == null ? new byte[0] : mName.getBytes(StandardCharsets.UTF_8);
        byte[] record = Arrays.copyOf(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, name.length == 0 ? 3 : 5 + name.length);
        System.arraycopy(name, 0, record, record.length - name.length, name.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(mDevice, ScanRecord.parseFromBytes(record), mRssi, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Sends a notification (or indication) of the value, as a device does only once the client has
     * switched it on through the configuration descriptor. Returns whether it was sent.
     */
    public boolean notify(BtSmartUuid service, BtSmartUuid characteristic, byte[] value) {
        BluetoothGattCharacteristic gattCharacteristic = find(service.getUuid()).getCharacteristic(characteristic.getUuid());
        byte[] config = gattCharacteristic.getDescriptor(CCC).getValue();
        if (mGatt == null || config == null || Arrays.equals(config, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
            return false;
        gattCharacteristic.setValue(value);
        // The client's callback runs at once on the caller's thread, unlike Android, which
        // delivers GATT callbacks on its own Bluetooth thread or on the handler the client gave.
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, gattCharacteristic, value);
        return true;
    }

    /**
     * The scale measures a weight, in grams: byte 0 the flags, bytes 1..4 the IEEE 11073 FLOAT
     * little-endian, with two decimals.
     */
    public boolean sendWeight(float grams) {
        int raw = (-2 << 24) | (Math.round(grams * 100) & 0xFFFFFF);
        return notify(BtSmartUuid.WEIGHTSCALE_SERVICE, BtSmartUuid.WEIGHTSCALE_MEASURE,
                new byte[] {0, (byte) raw, (byte) (raw >> 8), (byte) (raw >> 16), (byte) (raw >> 24)});
    }

    /** The scale's button is pressed: byte 0 carries the click id. */
    public boolean clickButton(int id) {
        return notify(BtSmartUuid.WEIGHTSCALE_SERVICE, BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF, new byte[] {(byte) id});
    }

    private BluetoothGattService find(UUID service) {
        for (BluetoothGattService gattService : mServices)
            if (gattService.getUuid().equals(service))
                return gattService;
        return null;
    }

    /** Takes a client's connection: serves its services, and is connected a moment later. */
    private void accept(final BluetoothGatt gatt) {
        mGatt = gatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        for (BluetoothGattService service : mServices) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                if (characteristic.getDescriptor(CCC) != null)
                    shadowGatt.allowCharacteristicNotification(characteristic);
        }
        // The connection reports this one RSSI for every read, fixed when the connection is
        // accepted, unlike a real link, whose RSSI changes from read to read.
        shadowGatt.setRssi(mRssi);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
                shadowGatt.notifyConnection(mDevice.getAddress());
            }
        });
    }
}
