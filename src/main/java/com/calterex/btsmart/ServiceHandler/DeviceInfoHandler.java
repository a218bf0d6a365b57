/*
 * Caches device information strings from characteristics of the device information service, so
 * each getter returns the most recent value; a getter returns null until its characteristic has
 * been received.
 */
package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceInfoHandler extends BtSmartBaseServiceHandler {

    private String mManufacturer;
    private String mHardwareRev;
    private String mFwRev;
    private String mSwRev;
    private String mSerialNo;

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getHardwareRev() {
        return mHardwareRev;
    }

    public String getFwRev() {
        return mFwRev;
    }

    public String getSwRev() {
        return mSwRev;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value) {

        if (serviceUuid.compareTo(BtSmartDevice.BtSmartUuid.DEVICE_INFORMATION_SERVICE.getUuid()) == 0 ) {

            String str;
            try {
                // Decoded before the characteristic is checked, so every characteristic of the
                // service is converted, even ones no field keeps; Java platforms must support
                // UTF-8, so the "--" fallback is not expected in practice.
                str = new String( value, "UTF-8" );
            } catch (UnsupportedEncodingException e1) {
                str = "--";
            }

            // Characteristics other than these five are dropped.
            if (characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.MANUFACTURER_NAME.getUuid()) == 0)
                mManufacturer = str;
            else if ( characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.HARDWARE_REVISION.getUuid()) == 0)
                mHardwareRev = str;
            else if ( characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.FIRMWARE_REVISION.getUuid()) == 0)
                mFwRev = str;
            else if ( characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.SOFTWARE_REVISION.getUuid()) == 0)
                mSwRev = str;
            else if ( characteristicUuid.compareTo(BtSmartDevice.BtSmartUuid.SERIAL_NUMBER.getUuid()) == 0)
                mSerialNo = str;
        }
    }




}
