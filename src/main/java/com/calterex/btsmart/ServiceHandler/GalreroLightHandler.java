/*
 * Reports a light level and duration to a listener when a level configuration characteristic is
 * received.
 */
package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class GalreroLightHandler extends BtSmartBaseServiceHandler {

    public interface Listener {
        public void onLevelRead(int value, int duration);
    }

    private Listener mListener;

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    @Override
    void handleBtSmartCharacteristicMessage(UUID service, UUID characteristic, byte[] data) {
        // By this grouping, fade-config is accepted from any service while direct-config must come
        // from the ATOMAXLIGHT service; nothing happens without a listener.
        if (( (service.compareTo(BtSmartDevice.BtSmartUuid.ATOMAXLIGHT_SERVICE.getUuid()) == 0
                && characteristic.compareTo(BtSmartDevice.BtSmartUuid.ATOMAXLIGHT_LEVEL_DIRECT_CONFIG.getUuid()) == 0 )
                ||
                characteristic.compareTo(BtSmartDevice.BtSmartUuid.ATOMAXLIGHT_LEVEL_FADE_CONFIG.getUuid()) == 0)
                && mListener != null) {
            // Both bytes are read unsigned, so 0xFF gives 255.
            mListener.onLevelRead(data[0]&0xff, data[1]&0xff);
        }
    }
}
