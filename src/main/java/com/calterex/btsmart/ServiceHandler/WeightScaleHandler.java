/*
 * Decodes weight-scale notifications: measurements become a float weight and button notifications
 * a click count, both for one listener. Messages from other services are ignored.
 */
package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;
import com.calterex.btsmart.Utils.FloatType;

import java.util.UUID;

public class WeightScaleHandler extends BtSmartBaseServiceHandler {

    private static final String TAG = "WeightScaleHandler";

    public interface Listener {
        public void onWeightNotified(float weight);

        public void onButtonClicked(int count);
    }

    private Listener mListener;

    public void setListener(Listener l) {
        mListener = l;
    }

    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        if (serviceUuid.compareTo(BtSmartDevice.BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid()) == 0) {
            if (characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid()) == 0) {
                if (mListener != null) {
                    // The weight is decoded only when a listener is registered.
                    mListener.onWeightNotified(handleWeightMeasure(value));
                }
            } else if (characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF.getUuid()) == 0
                    && mListener != null) {
                // The count is the first byte read unsigned, 0 to 255.
                mListener.onButtonClicked(value[0]&0xff);
            }
        }
    }

    private float handleWeightMeasure(byte[] value) {
        // Byte 0 is skipped; bytes 1 to 4 are assembled little-endian into one int, masks stopping
        // sign extension of each shifted byte, and FloatType converts it.
        int raw = value[1] & 0x000000FF;
        raw += (value[2] << 8) & 0x0000FF00;
        raw += (value[3] << 16) & 0x00FF0000;
        raw += (value[4] << 24) & 0xFF000000;
        try {
            FloatType ft = new FloatType(raw);
            return (float) ft.doubleValueRepresentation();
        } catch (Exception e) {
            // After a decoding exception 0 is returned, so a listener cannot tell a failure from a
            // zero weight.
            e.printStackTrace();
        }
        return 0.f;
    }


}
