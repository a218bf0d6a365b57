/*
 * Drives SkaleFinder and SkaleKit from start to finish under Robolectric, against a
 * StandInPeripheral. Discovery keeps the first device it scans in mFound, and that device builds
 * the SkaleKit. The kit connects, starts measuring and listening to the button, tares, and asks
 * for battery and RSSI before it disconnects. Every callback only prints, so the console output is
 * the result. Callbacks queued on the main looper run only inside idle(), so every step that waits
 * for an answer is followed by it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.galrero.android.skaleutils.Device.BTDeviceFinder;
import com.galrero.android.skaleutils.Device.SkaleFinder;
import com.galrero.android.skaleutils.Device.SkaleKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPeripheral;

/**
 * The library as an app uses it, against the stand-in scale of stubs/: find the scale, connect,
 * measure, listen to the button, tare, and print what comes back. Run it with
 * mvn -q test -Dtest=SkaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class SkaleExample {

    /**
     * Written by the discovery callback and read only after the idle() that follows
     * startDiscovery. If nothing was scanned it is still null, and SkaleKit then gets null.
     */
    private BluetoothDevice mFound;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        StandInPeripheral.enableBluetooth(context);
        StandInPeripheral scale = StandInPeripheral.scale("C4:7C:8D:6A:12:34", "Skale II", 87);
        scale.setRssi(-58);
        scale.advertise();

        final SkaleFinder finder = new SkaleFinder(context);
        finder.setOnDiscoveryListener(new BTDeviceFinder.OnDiscoveryListener() {
            public void onDiscoveryStart() {
                System.out.println("discovery started");
            }
            public void onDeviceScanned(BTDeviceFinder.BluetoothDeviceInfo info) {
                System.out.println("found " + info.device.getName() + " at " + info.device.getAddress());
                mFound = info.device;
                // Discovery stops at the first device scanned, so mFound keeps that device and no
                // later one replaces it.
                finder.cancelDiscovery();
            }
            public void onDiscoveryFinish() {
            }
        });
        finder.startDiscovery();
        // mFound is read only after the main looper has been idled, so any discovery callback
        // queued there has already run.
        idle();

        SkaleKit kit = new SkaleKit(context, mFound);
        kit.setSkaleListener(new SkaleKit.SkaleListener() {
            public void onConnected() {
                System.out.println("connected");
            }
            public void onDisconnected() {
                System.out.println("disconnected");
            }
            public void onButtonClicked(int buttonId) {
                System.out.println("button " + buttonId);
            }
            public void onErrorOccur(SkaleKit.ERROR error) {
                System.out.println("error " + error);
            }
            public void onRssiUpdate(int rssi) {
                System.out.println("rssi " + rssi + " dBm");
            }
            public void onBatteryLevelUpdate(int level) {
                System.out.println("battery " + level + " %");
            }
        });
        kit.setWeightListener(new SkaleKit.WeightListener() {
            public void onWeightUpdate(float weight) {
                System.out.println("weight " + SkaleKit.getDisplayString(weight) + " g");
            }
        });
        kit.connect(false);
        // Lets the connection callbacks run before measuring and button listening are asked for.
        idle();
        kit.startMeasure();
        kit.startListenButton();
        idle();

        float[] weights = {0f, 152.4f, 152.5f};
        for (float grams : weights)
            feed(scale, grams);
        System.out.println("tare with a cup of 152.4 g on the scale");
        kit.tare();
        // The cup stays on the scale for twelve more readings after the tare.
        for (int i = 0; i < 12; i++)
            feed(scale, 152.4f);
        float[] coffee = {170.4f, 171.9f, 1352.4f};
        for (float grams : coffee)
            feed(scale, grams);

        // The button press and the battery and RSSI answers print only when idle() runs three
        // lines below.
        scale.clickButton(1);
        kit.requestBatteryLevel();
        kit.requestRssi();
        idle();
        kit.disconnect();
        // The last idle() lets onDisconnected print before the test ends.
        idle();
    }

    /**
     * Idling after each weight makes its printed update follow its "scale measures" line rather
     * than pile up at the end.
     */
    private static void feed(StandInPeripheral scale, float grams) {
        System.out.println("scale measures " + grams + " g");
        scale.sendWeight(grams);
        idle();
    }

    /**
     * Runs every task already due on the main looper without moving its clock forward, so delayed
     * tasks stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
