/*
 * Turns temperature measurement notifications into degrees Celsius for a listener; decoding runs
 * only when a listener is set.
 */
package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;
import com.calterex.btsmart.Utils.FloatType;

import java.util.UUID;

public class HealthThermometerHandler extends BtSmartBaseServiceHandler {

    private static final String TAG = "HealthThermometerHandler";

    public interface Listener {
        public void onTemperatureGet(float temperatureDegC);
    }

    private Listener mListener;

    public void setListener(Listener l) {
        mListener = l;
    }

    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        if (serviceUuid.compareTo(BtSmartDevice.BtSmartUuid.HEALTH_THERMOMETER_SERVICE.getUuid()) == 0
                && characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.TEMPERATURE_MEASUREMENT.getUuid()) == 0
                && mListener != null) {
            mListener.onTemperatureGet(handleTemperatureMeasure(value));
        }
    }

    private float handleTemperatureMeasure(byte[] value) {

        byte flag = value[0];
        // Bytes 1 to 4 form a little-endian 32-bit word for FloatType; each shifted byte is masked
        // because a negative byte sign-extends, e.g. 0x80 at index 2 becomes 0xFFFF8000 and the
        // mask keeps 0x8000.
        int raw = value[1] & 0x000000FF;
        raw += (value[2] << 8) & 0x0000FF00;
        raw += (value[3] << 16) & 0x00FF0000;
        raw += (value[4] << 24) & 0xFF000000;
        try {
            // A Fahrenheit reading of 98.6 becomes (98.6-32)*5/9 = 37.0.
            FloatType ft = new FloatType(raw);
            // Flag bit 0 set means the value is in degrees Fahrenheit.
            return ((flag & 0x01) != 0) ? (ft.getMagnitude() - 32.f) * 5.f / 9.f : ft.getMagnitude();
        } catch (Exception e) {
            // Any decoding failure is printed and the method returns 0.
            e.printStackTrace();
        }
        return 0.f;
    }
}
