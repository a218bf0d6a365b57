/*
 * Receives battery-level values routed through the base handler's message dispatch, keeps the
 * latest one and passes it to a registered listener as a percentage.
 */
package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class BatteryHandler extends BtSmartBaseServiceHandler {

    public interface Listener {
        public void onGetBatteryLevel(int percent);
    }

    private int mBatteryPercent;
    private Listener mListener;

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    private void batteryNotificationHandler(byte batteryPercent) {
        mBatteryPercent = batteryPercent;
        if (mListener != null)
            mListener.onGetBatteryLevel(mBatteryPercent);
    }

    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        if ( serviceUuid.compareTo(BtSmartDevice.BtSmartUuid.BATTERY_SERVICE.getUuid()) == 0
                && characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.BATTERY_LEVEL.getUuid()) == 0 ) {
            // Only the first byte is used, and only when both the battery service and battery
            // level UUIDs match; any other message is ignored.
            batteryNotificationHandler(value[0]);
        }
    }
}
