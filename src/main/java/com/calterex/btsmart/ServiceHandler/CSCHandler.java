/*
 * Parses cycling speed and cadence notifications into wheel and crank figures for a measurement
 * listener, while feature and sensor-location reads update cached flags and an id reported to a
 * config listener. handleBtSmartCharacteristicMessage routes each message by UUID. Speed and
 * cadence need two successive measurements: each call compares its cumulative counts and event
 * times with those stored by the previous call, so results depend on the order measurements
 * arrive.
 */
package com.calterex.btsmart.ServiceHandler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class CSCHandler extends BtSmartBaseServiceHandler {

    private static final String TAG = "CSCHandler";

    public interface CSCConfigListener{
        public void onGetSensorLocation(int locationId, String location);
        public void onGetSensorFeature(boolean crankSupported,boolean wheelSupported,boolean multiSet);
    }

    public interface CSCMeasureListener {
        public void onWheelEvent(float rpm, long revolutions, float eventTime);
        public void onCrankEvent(float rpm, int revolutions, float  eventTime);
    }

    private CSCConfigListener mCSCConfigListener;
    private CSCMeasureListener mCSCMeasureListener;

    public void setCSCConfigListener(CSCConfigListener l) {
        mCSCConfigListener = l;
    }

    public void setCSCMeasureListener(CSCMeasureListener l) {
        mCSCMeasureListener = l;
    }

    private int mLocationId = -1;
    private boolean mIsCrankSupport = false;
    private boolean mIsWheelSupport = false;
    private boolean mIsMultiSupport = false;

    public boolean isCrankSupport() {
        return mIsCrankSupport;
    }

    public boolean isWheelSupport() {
        return mIsWheelSupport;
    }

    public boolean isMultiSupport() {
        return mIsMultiSupport;
    }

    public int getLocationId() {
        return mLocationId;
    }

    /**
     * Indexed by sensor-location id: 0 gives "Other" and 13 gives "Rear hub"; any id outside 0..13
     * maps to "Not recognised" in both getLocation and sensorLocationHandler.
     */
    private final String[] locations = {"Other", "Top of shoe", "In shoe", "Hip", "Front wheel", "Left crank", "Right crank",
    "Left pedal", "Right pedal", "Front hub", "Rear dropout", "Chainstay", "Rear wheel", "Rear hub"};

    public String getLocation() {
        String location = "Not recognised";
        if ( mLocationId >= 0 && mLocationId < locations.length) {
            location = locations[mLocationId];
        }
        return location;
    }

    private void sensorLocationHandler(int locationIndex) {

        // Stored even when out of range, so getLocationId can return an id that getLocation
        // reports as not recognised.
        mLocationId = locationIndex;

        String location = "Not recognised";
        if (locationIndex >= 0 && locationIndex < locations.length) {
            location = locations[locationIndex];
        }

        if (mCSCConfigListener != null)
            mCSCConfigListener.onGetSensorLocation(locationIndex, location);
    }

    /**
     * Bit 0 means wheel data, bit 1 crank data, bit 2 multiple sensor locations; a mask of 3 sets
     * wheel and crank support but not multi. The listener receives crank before wheel.
     */
    private void sensorFeatureHandler(byte featureBitmask) {
        boolean wheelSupport = (featureBitmask&1) > 0;
        boolean crankSupport = (featureBitmask&2) > 0;
        boolean multiSets = (featureBitmask&4) > 0;
        mIsWheelSupport = wheelSupport;
        mIsCrankSupport = crankSupport;
        mIsMultiSupport = multiSets;
        if (mCSCConfigListener != null)
            mCSCConfigListener.onGetSensorFeature(crankSupport, wheelSupport, multiSets);
    }

    /**
     * State shared across calls; -1 means no earlier sample, so the first measurement reports zero
     * speed and cadence and only seeds these values.
     */
    private long lastWheelRevs = -1;
    private int lastWheelTime = -1;
    private int lastCrankRevs = -1;
    private int lastCrankTime = -1;
    private double totalDistance = 0.0;
    private double totalTime = 0.0;
    /**
     * Metres travelled per wheel revolution; distance, speed and wheel rpm all scale with it.
     */
    private float wheelCircumferenceMetres = 2.000f;

    private void handleCSCMeasurement(byte[] BtValue) {

        // Built only to reuse getIntValue, which parses little-endian unsigned fields out of the
        // raw bytes at given offsets.
        final BluetoothGattCharacteristic cscMeasurementCharacteristic = new BluetoothGattCharacteristic(
                BtSmartDevice.BtSmartUuid.CSC_MEASUREMENT.getUuid(),0,
                0);

        cscMeasurementCharacteristic.setValue(BtValue);

        // These values could be static constants.
        final int FLAGS_OFFSET = 0;
        // With wheel data: flags at 0, 32-bit wheel revolutions at 1, 16-bit wheel time at 5,
        // crank revolutions at 7, crank time at 9; without wheel data the crank fields move up to
        // 1 and 3.
        final int WHEEL_VALUE_OFFSET = 1;
        final int WHEEL_TIME_OFFSET = 5;
        final int CRANK_VALUE_OFFSET = 7;
        final int CRANK_TIME_OFFSET = 9;
        final int CRANK_VALUE_OFFSET_ALT = 1;
        final int CRANK_TIME_OFFSET_ALT = 3;
        final float SECONDS_IN_MINUTE = 60.f;
        // Event times count in 1/1024 s ticks, so 1536 ticks is 1.5 s.
        final float TIME_RESOLUTION = 1024.f;
        final int MAX_TIME = 65535;
        final long MAX_WHEEL_REVS = 4294967295L;
        final int MAX_CRANK_REVS = 65535;

        // Get integer flag fields
        boolean wheelDataPresent = (BtValue[FLAGS_OFFSET] & 0x01) != 0;
        boolean crankDataPresent = (BtValue[FLAGS_OFFSET] & 0x02) != 0;

        // Get wheel and crank fields
        long wheelRevs = 0;
        int wheelEventTime = 0;
        int crankRevs = 0;
        int crankEventTime = 0;

        if (wheelDataPresent) {

            // getIntValue returns a signed int, so a UINT32 above 2^31-1 comes back negative;
            // masking into a long restores the unsigned count.
            wheelRevs = cscMeasurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, WHEEL_VALUE_OFFSET) & 0xFFFFFFFFL;
            wheelEventTime = cscMeasurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, WHEEL_TIME_OFFSET);

            if (crankDataPresent) {
                crankRevs = cscMeasurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, CRANK_VALUE_OFFSET);
                crankEventTime = cscMeasurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, CRANK_TIME_OFFSET);
            }

        } else if (crankDataPresent) {
            crankRevs = cscMeasurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, CRANK_VALUE_OFFSET_ALT);
            crankEventTime = cscMeasurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, CRANK_TIME_OFFSET_ALT);
        }

        // Wheel data present
        if (wheelDataPresent) {
            float wheelRpm = 0.f;
            float timeSinceLastEvent = 0.f;
            float speed = 0.f;

            // If there's a valid previous value need to calculate speed.
            // Note that these values will be stored for the next iteration as well as used for the figure calculation

            if (lastWheelRevs >= 0) {

                // A smaller time than last means the 16-bit counter wrapped: last 65530 and now 5
                // give (65535-65530)+5+1 = 11 ticks, about 0.0107 s.
                if (wheelEventTime < lastWheelTime) {
                    // Rollover
                    timeSinceLastEvent = ((MAX_TIME-lastWheelTime) + wheelEventTime + 1) / TIME_RESOLUTION;
                } else {
                    timeSinceLastEvent = (wheelEventTime - lastWheelTime) / TIME_RESOLUTION;
                }

                totalTime += timeSinceLastEvent;

                float wheelDiff = 0;
                if (wheelRevs < lastWheelRevs) {
                    // Rollover
                    wheelDiff = (MAX_WHEEL_REVS - lastWheelRevs + wheelRevs + 1);
                } else {
                    wheelDiff = wheelRevs - lastWheelRevs;
                }

                // Example: 3 revolutions in 1536 ticks with a 2.0 m wheel give 6 m over 1.5 s, a
                // speed of 4 m/s and wheelRpm 4/2*60 = 120.
                float distanceSinceLastEvent = wheelDiff * wheelCircumferenceMetres;
                totalDistance += distanceSinceLastEvent;

                speed = distanceSinceLastEvent / timeSinceLastEvent;

                wheelRpm = (speed >= 0.0f) ? (speed/wheelCircumferenceMetres) * SECONDS_IN_MINUTE : 0.0f;

            }

            // Saved after the calculation so the next notification measures against this one.
            lastWheelRevs = wheelRevs;
            lastWheelTime = wheelEventTime;

            // The listener gets the raw cumulative count and the raw event time in ticks, not
            // seconds.
            if (mCSCMeasureListener != null)
                mCSCMeasureListener.onWheelEvent(wheelRpm, lastWheelRevs, lastWheelTime);

        }

        if (crankDataPresent) {
            float timeSinceLastEvent = 0.f;
            float cadence = 0.f;
            float cranksSinceLastEvent;

            if (lastCrankRevs >= 0) {

                if (crankEventTime < lastCrankTime) {
                    // Rollover
                    timeSinceLastEvent = ((MAX_TIME - lastCrankTime) + crankEventTime + 1) / TIME_RESOLUTION;
                } else {
                    // Example: 2 cranks over 1024 ticks is 2 per second, giving a cadence of 120
                    // rpm.
                    timeSinceLastEvent = (crankEventTime - lastCrankTime) / TIME_RESOLUTION;
                }

                // Crank revolutions are 16 bits, so a wrap from 65535 to 0 is corrected like the
                // time counter.
                if (crankRevs < lastCrankRevs) {
                    // Rollover
                    cranksSinceLastEvent = MAX_CRANK_REVS - lastCrankRevs + crankRevs + 1;
                } else {
                    cranksSinceLastEvent = crankRevs - lastCrankRevs;
                }

                // Convert Cranks / s to rev/min; an unchanged event time means no pedalling.
                cadence = (timeSinceLastEvent > 0) ? (cranksSinceLastEvent / timeSinceLastEvent) * SECONDS_IN_MINUTE : 0.f;
            }

            lastCrankRevs = crankRevs;
            lastCrankTime = crankEventTime;

            if (mCSCMeasureListener != null)
                mCSCMeasureListener.onCrankEvent(cadence, lastCrankRevs, lastCrankTime);
        }
    }

    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        // Within the CSC service, measurements go to handleCSCMeasurement while feature and
        // location use only the first byte; other characteristics are ignored.
        if (serviceUuid.compareTo(BtSmartDevice.BtSmartUuid.CSC_SERVICE.getUuid()) == 0
                && characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.CSC_MEASUREMENT.getUuid()) == 0) {
            handleCSCMeasurement(value);
        } else if ( serviceUuid.compareTo(BtSmartDevice.BtSmartUuid.CSC_SERVICE.getUuid()) == 0
                && characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.CSC_FEATURE.getUuid()) == 0 ) {
            sensorFeatureHandler(value[0]);
        } else if ( serviceUuid.compareTo(BtSmartDevice.BtSmartUuid.CSC_SERVICE.getUuid()) == 0
                && characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.SENSOR_LOCATION.getUuid()) == 0 ) {
            // The byte is signed, so ids above 127 arrive negative and then report "Not
            // recognised".
            sensorLocationHandler(value[0]);
        }
    }
}
