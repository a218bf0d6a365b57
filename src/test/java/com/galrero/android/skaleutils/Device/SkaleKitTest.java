/*
 * Drives SkaleKit against a StandInPeripheral scale on Robolectric and records every listener
 * callback: connection, button, error, RSSI and battery events as strings in mEvents, weights in
 * mWeights. connect builds the kit with a hook that also logs failed requests, registers the
 * listeners, connects and idles the main looper so that the peripheral's posted connection is
 * delivered. Most results arrive only once idle runs the queued tasks, so each step that sends or
 * requests is followed by idle.
 */
package com.galrero.android.skaleutils.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.StandInPeripheral;

@RunWith(RobolectricTestRunner.class)
public class SkaleKitTest {

    private final List<String> mEvents = new ArrayList<String>();
    private final List<Float> mWeights = new ArrayList<Float>();
    private Context mContext;
    private StandInPeripheral mScale;
    private SkaleKit mKit;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        StandInPeripheral.enableBluetooth(mContext);
        // A scale serving the weight and battery services with battery level 87, which
        // reportsBatteryLevelAndRssi expects back.
        mScale = StandInPeripheral.scale("C4:7C:8D:6A:12:34", "Skale II", 87);
    }

    @After
    public void tearDown() {
        // Disconnects after each test that connected, then idles so that the disconnect's
        // callbacks run before the next test starts.
        if (mKit != null)
            mKit.disconnect();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(StandInPeripheral device) {
        mKit = new SkaleKit(mContext, device.getDevice()) {
            @Override
            protected void onDeviceMessageRequestFail(int requestId, UUID serviceUuid, UUID charUuid) {
                mEvents.add("fail " + requestId + " " + charUuid);
            }
        };
        mKit.setSkaleListener(new SkaleKit.SkaleListener() {
            public void onConnected() {
                mEvents.add("connected");
            }
            public void onDisconnected() {
                mEvents.add("disconnected");
            }
            public void onButtonClicked(int buttonId) {
                mEvents.add("button " + buttonId);
            }
            public void onErrorOccur(SkaleKit.ERROR error) {
                mEvents.add(error.toString());
            }
            public void onRssiUpdate(int rssi) {
                mEvents.add("rssi " + rssi);
            }
            public void onBatteryLevelUpdate(int level) {
                mEvents.add("battery " + level);
            }
        });
        mKit.setWeightListener(new SkaleKit.WeightListener() {
            public void onWeightUpdate(float weight) {
                mWeights.add(weight);
            }
        });
        mKit.connect(false);
        idle();
    }

    private void weigh(float... grams) {
        for (float g : grams) {
            // sendWeight returns false unless the kit has switched on the measure notification, so
            // this also checks that startMeasure did so.
            assertTrue(mScale.sendWeight(g));
            idle();
        }
    }

    @Test
    public void connectsAndDisconnects() {
        // A kit that was never connected reports false.
        assertFalse(new SkaleKit(mContext, mScale.getDevice()).isConnectedWithContext(mContext));
        connect(mScale);
        assertEquals(Arrays.asList("connected"), mEvents);
        assertTrue(mKit.isConnected());
        assertTrue(mKit.isConnectedWithContext(mContext));
        assertEquals("Skale II", mKit.getName());
        assertEquals("C4:7C:8D:6A:12:34", mKit.getAddress());

        mKit.disconnect();
        idle();
        assertEquals(Arrays.asList("connected", "disconnected"), mEvents);
        assertFalse(mKit.isConnected());
    }

    @Test
    public void deviceWithoutScaleServicesIsInvalidAndCannotAnswerBattery() {
        StandInPeripheral other = new StandInPeripheral("C4:7C:8D:6A:00:01", "Skale X");
        // The device serves only a CSC characteristic, so the kit reports it invalid after
        // connecting and the battery read fails with request id 0.
        other.serve(BtSmartUuid.CSC_SERVICE, BtSmartUuid.CSC_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {1});
        connect(other);
        mKit.requestBatteryLevel();
        idle();
        assertEquals(Arrays.asList("connected", "ERROR_INVALID_DEVICE", "fail 0 " + BtSmartUuid.BATTERY_LEVEL.getUuid()), mEvents);
    }

    @Test
    public void weighsAndWritesEmptyCommandsUntilTheFirstWeight() throws InterruptedException {
        connect(mScale);
        mKit.startMeasure();
        idle();
        Thread.sleep(2700);
        // The command characteristic was served with no value, so {0, 0} here can only have been
        // written by the kit during the 2.7 s of real time slept above.
        assertArrayEquals(new byte[] {0, 0}, mScale.valueOf(BtSmartUuid.WEIGHTSCALE_SERVICE, BtSmartUuid.WEIGHTSCALE_COMMAND));

        weigh(12.5f, -3.25f);
        assertEquals(Arrays.asList(12.5f, -3.25f), mWeights);
        // getWeight holds the last reading passed on, -3.25.
        assertEquals(-3.25f, mKit.getWeight(), 0.0001f);
    }

    @Test
    public void tareHoldsReadingsUntilSteadyThenWeighsFromTheNewZero() {
        connect(mScale);
        mKit.startMeasure();
        idle();
        weigh(100f);
        mKit.tare();
        // Each run starts with a step (from 0, then from 100.5), then six small steps make it
        // steady and six steady readings end the tare: the twelfth is the first passed on.
        for (int i = 0; i < 11; i++)
            weigh(100f);
        weigh(100.5f);
        for (int i = 0; i < 11; i++)
            weigh(100f);
        // Only the reading taken before tare was passed on; the 23 readings since then are held
        // back.
        assertEquals(Arrays.asList(100f), mWeights);
        weigh(100f);
        // The 24th reading ends the tare and comes out as 0, so 100 is the new zero.
        assertEquals(Arrays.asList(100f, 0f), mWeights);

        weigh(125.25f, 99.97f);
        assertEquals(25.25f, mWeights.get(2), 0.001f);
        // 99.97 is passed on as 0 while getWeight keeps -0.03, yet 99.9 below comes out as -0.1.
        assertEquals(0f, mWeights.get(3), 0f);
        assertEquals(-0.03f, mKit.getWeight(), 0.001f);
        weigh(99.9f);
        assertEquals(-0.1f, mWeights.get(4), 0.001f);
    }

    @Test
    public void buttonClickWithin500msOfTheLastIsDropped() throws InterruptedException {
        connect(mScale);
        mKit.startListenButton();
        idle();
        assertTrue(mScale.clickButton(1));
        // Click 2 follows click 1 at once and is dropped; after 600 ms of real time, click 3 is
        // passed on.
        assertTrue(mScale.clickButton(2));
        idle();
        Thread.sleep(600);
        mScale.clickButton(3);
        idle();
        assertEquals(Arrays.asList("connected", "button 1", "button 3"), mEvents);
    }

    @Test
    public void reportsBatteryLevelAndRssi() {
        // Set before connect, because the peripheral hands its RSSI to the connection when it
        // accepts it.
        mScale.setRssi(-58);
        connect(mScale);
        mKit.requestBatteryLevel();
        mKit.requestRssi();
        idle();
        assertTrue(mEvents.containsAll(Arrays.asList("battery 87", "rssi -58")));
        // "connected" plus the two replies, with no other event.
        assertEquals(3, mEvents.size());
    }

    @Test
    public void displayStringHasOneDecimalUpTo1000AndNoneAbove() {
        assertEquals("12.3", SkaleKit.getDisplayString(12.34f));
        assertEquals("1000.0", SkaleKit.getDisplayString(1000f));
        // Above 1000 the value is rounded to a whole number: 1234.56 gives 1235.
        assertEquals("1235", SkaleKit.getDisplayString(1234.56f));
    }
}
