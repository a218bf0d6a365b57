/*
 * Holds a listener for rpm and speed arrays, a time in ms and a step count; incoming
 * characteristic messages are accepted and do nothing.
 */
package com.calterex.btsmart.ServiceHandler;

import java.util.UUID;

public class CuroHandler extends BtSmartBaseServiceHandler {

    public interface Listener{
        public void onGetCuroData(float[] rpm, float[] speed, long ms, float stepcount);
    }

    private Listener mListener;

    public void setListener(Listener l) {
        mListener = l;
    }


    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
    }

    private void handleCuroNotification(byte[] value) {
    }
}
