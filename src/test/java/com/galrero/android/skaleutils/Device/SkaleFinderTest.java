/*
 * Runs SkaleFinder and BTDeviceFinder against three advertised StandInPeripheral devices on
 * Robolectric, recording each discovery callback as a string. start installs the listener, starts
 * discovery and runs the main looper's queued tasks, so the start event and scanned devices are
 * recorded before it returns. waitScanPeriod then moves the looper's clock on by ten seconds,
 * which the tests expect to end one scan. setUp must advertise before any scan starts, since a
 * device is added only to scans started after advertise.
 */
package com.galrero.android.skaleutils.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandInPeripheral;

@RunWith(RobolectricTestRunner.class)
public class SkaleFinderTest {

    /**
     * Events in arrival order: "start", "finish", or the scanned device's name.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        StandInPeripheral.enableBluetooth(mContext);
        new StandInPeripheral("00:11:22:33:44:01", "Skale II").advertise();
        new StandInPeripheral("00:11:22:33:44:02", "Thermo").advertise();
        // A device with no name; the event counts below show that neither finder reports it.
        new StandInPeripheral("00:11:22:33:44:03", null).advertise();
    }

    private <T extends BTDeviceFinder> T start(T finder) {
        finder.setOnDiscoveryListener(new BTDeviceFinder.OnDiscoveryListener() {
            public void onDiscoveryStart() {
                mEvents.add("start");
            }
            public void onDeviceScanned(BTDeviceFinder.BluetoothDeviceInfo info) {
                mEvents.add(info.device.getName());
            }
            public void onDiscoveryFinish() {
                mEvents.add("finish");
            }
        });
        finder.startDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        return finder;
    }

    private static void waitScanPeriod() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void findsOnlySkalesThenFinishesWhenTheScanEnds() {
        SkaleFinder finder = start(new SkaleFinder(mContext));
        assertTrue(finder.isBluetoothEnable());
        assertTrue(finder.isDiscovering());
        assertEquals(Arrays.asList("start", "Skale II"), mEvents);

        waitScanPeriod();
        assertEquals(Arrays.asList("start", "Skale II", "finish"), mEvents);
        assertFalse(finder.isDiscovering());
    }

    @Test
    public void loopScansAgainUntilClosed() {
        SkaleFinder finder = new SkaleFinder(mContext);
        finder.setLoop(true);
        start(finder);
        waitScanPeriod();
        // With looping on, the end of one period starts the next scan with no finish event in
        // between; only close ends it with finish.
        assertEquals(Arrays.asList("start", "Skale II", "start", "Skale II"), mEvents);
        assertTrue(finder.isDiscovering());

        finder.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("finish", mEvents.get(mEvents.size() - 1));
        assertFalse(finder.isDiscovering());
    }

    @Test
    public void cancelStopsWithNoLaterCallback() {
        SkaleFinder finder = start(new SkaleFinder(mContext));
        finder.cancelDiscovery();
        waitScanPeriod();
        // cancelDiscovery ends the scan with no finish event, even after a full period has passed.
        assertEquals(Arrays.asList("start", "Skale II"), mEvents);
        assertFalse(finder.isDiscovering());
    }

    @Test
    public void deviceFinderReportsEveryNamedDevice() {
        start(new BTDeviceFinder(mContext));
        // Compared as a set because the order of scan results is not asserted; the size check then
        // rules out the unnamed device and any repeated report.
        assertEquals(new HashSet<String>(Arrays.asList("start", "Skale II", "Thermo")), new HashSet<String>(mEvents));
        assertEquals(3, mEvents.size());
    }
}
