/*
 * Tests BtSmartDevice and the service handlers against a StandInPeripheral under Robolectric. Each
 * test serves the characteristics it needs, connects through connect(), queues requests or has the
 * peripheral notify, and then idles the main looper so handler messages are delivered. Listener
 * callbacks are appended to mEvents, and the whole list is compared at once, so both values and
 * order are checked. The cases cover queue order, notification and indication setup, decoding with
 * worked numbers, write completion, and a failing request that must not stall the queue.
 */
package com.calterex.btsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;
import com.calterex.btsmart.ServiceHandler.BtSmartBaseServiceHandler;
import com.calterex.btsmart.ServiceHandler.CSCHandler;
import com.calterex.btsmart.ServiceHandler.DeviceInfoHandler;
import com.calterex.btsmart.ServiceHandler.GalreroLightHandler;
import com.calterex.btsmart.ServiceHandler.HealthThermometerHandler;
import com.calterex.btsmart.ServiceHandler.NodePlusHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.StandInPeripheral;

@RunWith(RobolectricTestRunner.class)
public class BtSmartDeviceTest {

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /**
     * Every listener callback appends one string, in arrival order.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private Context mContext;
    private StandInPeripheral mPeripheral;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        StandInPeripheral.enableBluetooth(mContext);
        // A new peripheral for each test. Tests serve their characteristics before connect(), so
        // the services found at discovery include them.
        mPeripheral = new StandInPeripheral("D0:00:00:00:00:01", "Sensor");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles until the connection and service discovery have reported. It then asserts that
     * "connected" is the only event, which is why every expected list starts with it.
     */
    private BtSmartDevice connect() {
        BtSmartDevice device = new BtSmartDevice(mContext, mPeripheral.getDevice());
        device.setEventListener(new BtSmartDevice.BtSmartEventListener() {
            public void onRssiUpdate(int rssi) {
            }
            public void onMessageRequestFail(int requestId, UUID serviceUuid, UUID charUuid) {
                mEvents.add("fail " + requestId + " " + serviceUuid + " " + charUuid);
            }
            public void onDisconnected() {
            }
            public void onConnected() {
                mEvents.add("connected");
            }
            public void onBonded() {
            }
            public void onBondRequest() {
            }
        });
        device.connectAsClient(false);
        idle();
        assertEquals(Arrays.asList("connected"), mEvents);
        return device;
    }

    /**
     * Builds an 11-byte little-endian CSC measurement: flags 3 (wheel and crank data present), a
     * 32-bit wheel count, then 16-bit wheel time, crank count and crank time. The short casts keep
     * the low 16 bits, so 64512 stays 0xFC00.
     */
    private static byte[] csc(int wheelRevs, int wheelTime, int crankRevs, int crankTime) {
        return ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).putInt(wheelRevs)
                .putShort((short) wheelTime).putShort((short) crankRevs).putShort((short) crankTime).array();
    }

    @Test
    public void speedAndCadenceFromThePreviousSampleWithRollover() {
        mPeripheral.serve(BtSmartUuid.CSC_SERVICE, BtSmartUuid.CSC_MEASUREMENT, NOTIFY, null);
        mPeripheral.serve(BtSmartUuid.CSC_SERVICE, BtSmartUuid.CSC_FEATURE, READ, new byte[] {3});
        mPeripheral.serve(BtSmartUuid.CSC_SERVICE, BtSmartUuid.SENSOR_LOCATION, READ, new byte[] {4});
        BtSmartDevice device = connect();
        CSCHandler handler = new CSCHandler();
        handler.setCSCMeasureListener(new CSCHandler.CSCMeasureListener() {
            public void onWheelEvent(float rpm, long revolutions, float eventTime) {
                mEvents.add("wheel " + rpm + " " + revolutions);
            }
            public void onCrankEvent(float rpm, int revolutions, float eventTime) {
                mEvents.add("crank " + rpm + " " + revolutions);
            }
        });
        handler.setCSCConfigListener(new CSCHandler.CSCConfigListener() {
            public void onGetSensorLocation(int locationId, String location) {
                mEvents.add(locationId + " " + location);
            }
            public void onGetSensorFeature(boolean crankSupported, boolean wheelSupported, boolean multiSet) {
                mEvents.add("crank " + crankSupported + " wheel " + wheelSupported + " multi " + multiSet);
            }
        });
        // Three queued requests with ids 1 to 3. The expected list shows their answers in that
        // order: feature 3 gives crank, wheel and no multiple locations, and location 4 gives
        // Front wheel.
        device.requestCharacteristicNotification(1, BtSmartUuid.CSC_SERVICE.getUuid(), BtSmartUuid.CSC_MEASUREMENT.getUuid(), handler);
        device.requestCharacteristicValue(2, BtSmartUuid.CSC_SERVICE.getUuid(), BtSmartUuid.CSC_FEATURE.getUuid(), handler);
        device.requestCharacteristicValue(3, BtSmartUuid.CSC_SERVICE.getUuid(), BtSmartUuid.SENSOR_LOCATION.getUuid(), handler);
        idle();
        // Changes the served byte in place, so the second read of id 3 returns 14, which the
        // handler reports as Not recognised.
        mPeripheral.valueOf(BtSmartUuid.CSC_SERVICE, BtSmartUuid.SENSOR_LOCATION)[0] = 14;
        device.requestCharacteristicValue(3, BtSmartUuid.CSC_SERVICE.getUuid(), BtSmartUuid.SENSOR_LOCATION.getUuid(), handler);
        // 1024 ticks a second; 2 m a wheel revolution.
        mPeripheral.notify(BtSmartUuid.CSC_SERVICE, BtSmartUuid.CSC_MEASUREMENT, csc(-3, 64512, 65534, 64512));
        // From -3 (read as 4294967293) to 0 is 3 revolutions across the 32-bit rollover. From
        // 64512 to 512 ticks is 1536 ticks after the 16-bit wrap, or 1.5 s, giving 120 rpm. The
        // crank goes from 65534 to 1, also 3 revolutions in 1.5 s. The first sample has no earlier
        // one, so it reports 0 rpm.
        mPeripheral.notify(BtSmartUuid.CSC_SERVICE, BtSmartUuid.CSC_MEASUREMENT, csc(0, 512, 1, 512));
        // 3 more revolutions in 512 ticks (0.5 s) is 6 per second, which is 360 rpm for both wheel
        // and crank.
        mPeripheral.notify(BtSmartUuid.CSC_SERVICE, BtSmartUuid.CSC_MEASUREMENT, csc(3, 1024, 4, 1024));
        // Pedalling stopped: the same event times again.
        mPeripheral.notify(BtSmartUuid.CSC_SERVICE, BtSmartUuid.CSC_MEASUREMENT, csc(3, 1024, 4, 1024));
        idle();
        assertEquals(Arrays.asList("connected", "crank true wheel true multi false", "4 Front wheel", "14 Not recognised",
                "wheel 0.0 4294967293", "crank 0.0 65534", "wheel 120.0 0", "crank 120.0 1", "wheel 360.0 3", "crank 360.0 4",
                "wheel 0.0 3", "crank 0.0 4"), mEvents);
    }

    @Test
    public void deviceInformationGettersGiveTheStringsRead() {
        BtSmartUuid[] chars = {BtSmartUuid.MANUFACTURER_NAME, BtSmartUuid.SERIAL_NUMBER, BtSmartUuid.HARDWARE_REVISION,
                BtSmartUuid.FIRMWARE_REVISION, BtSmartUuid.SOFTWARE_REVISION};
        // Each value is the constant's own name, so a getter that returns the wrong
        // characteristic's string fails the comparison.
        for (BtSmartUuid c : chars)
            mPeripheral.serve(BtSmartUuid.DEVICE_INFORMATION_SERVICE, c, READ, c.name().getBytes());
        BtSmartDevice device = connect();
        DeviceInfoHandler handler = new DeviceInfoHandler();
        for (BtSmartUuid c : chars)
            device.requestCharacteristicValue(0, BtSmartUuid.DEVICE_INFORMATION_SERVICE.getUuid(), c.getUuid(), handler);
        idle();
        assertEquals(Arrays.asList("MANUFACTURER_NAME", "SERIAL_NUMBER", "HARDWARE_REVISION", "FIRMWARE_REVISION", "SOFTWARE_REVISION"),
                Arrays.asList(handler.getManufacturer(), handler.getSerialNo(), handler.getHardwareRev(), handler.getFwRev(), handler.getSwRev()));
    }

    @Test
    public void lightLevelReadAndWriteComplete() {
        mPeripheral.serve(BtSmartUuid.ATOMAXLIGHT_SERVICE, BtSmartUuid.ATOMAXLIGHT_LEVEL_DIRECT_CONFIG,
                READ | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[] {(byte) 200, 5});
        BtSmartDevice device = connect();
        GalreroLightHandler handler = new GalreroLightHandler();
        handler.setListener(new GalreroLightHandler.Listener() {
            public void onLevelRead(int value, int duration) {
                mEvents.add("level " + value + " " + duration);
            }
        });
        handler.setBtSmartGattActionListener(new BtSmartBaseServiceHandler.BtSmartGattActionListener() {
            public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            }
            public void onCharacteristicWriteComplete(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
                mEvents.add("written " + Arrays.toString(value) + " to " + BtSmartUuid.ATOMAXLIGHT_LEVEL_DIRECT_CONFIG.getUuid().equals(characteristicUuid));
            }
        });
        UUID service = BtSmartUuid.ATOMAXLIGHT_SERVICE.getUuid();
        UUID level = BtSmartUuid.ATOMAXLIGHT_LEVEL_DIRECT_CONFIG.getUuid();
        // The first byte is read as 200 rather than -56, as "level 200 5" shows.
        device.requestCharacteristicValue(0, service, level, handler);
        idle();
        device.writeCharacteristicValue(0, service, level, new byte[] {10, 20}, handler);
        idle();
        assertArrayEquals(new byte[] {10, 20}, mPeripheral.valueOf(BtSmartUuid.ATOMAXLIGHT_SERVICE, BtSmartUuid.ATOMAXLIGHT_LEVEL_DIRECT_CONFIG));
        // After the write completes, the listener also gets the new level, 10 and 20, following
        // the written callback.
        assertEquals(Arrays.asList("connected", "level 200 5", "written [10, 20] to true", "level 10 20"), mEvents);
    }

    @Test
    public void thermometerIndicationsGiveDegrees() {
        // Indicate only, so startRequest writes ENABLE_INDICATION_VALUE to the descriptor.
        mPeripheral.serve(BtSmartUuid.HEALTH_THERMOMETER_SERVICE, BtSmartUuid.TEMPERATURE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        BtSmartDevice device = connect();
        HealthThermometerHandler handler = new HealthThermometerHandler();
        handler.setListener(new HealthThermometerHandler.Listener() {
            public void onTemperatureGet(float temperatureDegC) {
                mEvents.add("temperature " + temperatureDegC);
            }
        });
        device.requestCharacteristicNotification(0, BtSmartUuid.HEALTH_THERMOMETER_SERVICE.getUuid(),
                BtSmartUuid.TEMPERATURE_MEASUREMENT.getUuid(), handler);
        // A flags byte, then a little-endian FLOAT, 0xFF00016E: mantissa 366 times 10 to the -1
        // gives 36.6. The next one, 0xFFFFFF83, gives -125 times 10 to the -1, which is -12.5.
        mPeripheral.notify(BtSmartUuid.HEALTH_THERMOMETER_SERVICE, BtSmartUuid.TEMPERATURE_MEASUREMENT, new byte[] {0, 0x6E, 0x01, 0, (byte) 0xFF});
        mPeripheral.notify(BtSmartUuid.HEALTH_THERMOMETER_SERVICE, BtSmartUuid.TEMPERATURE_MEASUREMENT,
                new byte[] {0, (byte) 0x83, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        // Flag bit 0: 212 degrees Fahrenheit.
        mPeripheral.notify(BtSmartUuid.HEALTH_THERMOMETER_SERVICE, BtSmartUuid.TEMPERATURE_MEASUREMENT, new byte[] {1, (byte) 0xD4, 0, 0, 0});
        idle();
        assertEquals(Arrays.asList("connected", "temperature 36.6", "temperature -12.5", "temperature 100.0"), mEvents);
    }

    @Test
    public void nodePlusNotificationGivesRpmHeartRateAndError() {
        mPeripheral.serve(BtSmartUuid.NODEPLUS_SERVICE, BtSmartUuid.NODEPLUS_DATA, NOTIFY, null);
        BtSmartDevice device = connect();
        NodePlusHandler handler = new NodePlusHandler();
        handler.setNodePlusListener(new NodePlusHandler.NodePlusListener() {
            public void onGetNodePlusData(int rpm, int heartRate, int error) {
                mEvents.add(rpm + " " + heartRate + " " + error);
            }
        });
        device.requestCharacteristicNotification(0, BtSmartUuid.NODEPLUS_SERVICE.getUuid(), BtSmartUuid.NODEPLUS_DATA.getUuid(), handler);
        // Expected 10000 180 -1: 0x10 0x27 is read little-endian as 0x2710, 180 is read unsigned,
        // and 0xFF is read signed as -1.
        mPeripheral.notify(BtSmartUuid.NODEPLUS_SERVICE, BtSmartUuid.NODEPLUS_DATA, new byte[] {0x10, 0x27, (byte) 180, (byte) 0xFF});
        idle();
        assertEquals(Arrays.asList("connected", "10000 180 -1"), mEvents);
    }

    @Test
    public void requestForACharacteristicTheDeviceLacksFailsAndTheNextStillRuns() {
        mPeripheral.serve(BtSmartUuid.DEVICE_INFORMATION_SERVICE, BtSmartUuid.MANUFACTURER_NAME, READ, "Maker".getBytes());
        BtSmartDevice device = connect();
        DeviceInfoHandler handler = new DeviceInfoHandler();
        // SERIAL_NUMBER is not served, so startRequest finds no characteristic and request 7 fails
        // at once with its ids. Request 8 still runs and fills the manufacturer.
        device.requestCharacteristicValue(7, BtSmartUuid.DEVICE_INFORMATION_SERVICE.getUuid(), BtSmartUuid.SERIAL_NUMBER.getUuid(), handler);
        device.requestCharacteristicValue(8, BtSmartUuid.DEVICE_INFORMATION_SERVICE.getUuid(), BtSmartUuid.MANUFACTURER_NAME.getUuid(), handler);
        idle();
        assertEquals(Arrays.asList("connected", "fail 7 " + BtSmartUuid.DEVICE_INFORMATION_SERVICE.getUuid()
                + " " + BtSmartUuid.SERIAL_NUMBER.getUuid()), mEvents);
        assertEquals("Maker", handler.getManufacturer());
    }
}
