/*
 * Decodes a four-byte data notification into rpm, heart rate and an error code for a registered
 * listener.
 */
package com.calterex.btsmart.ServiceHandler;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public class NodePlusHandler extends BtSmartBaseServiceHandler {

    public interface NodePlusListener{
        public void onGetNodePlusData(int rpm, int heartRate, int error);
    }

    private NodePlusListener mNodePlusListener;

    public void setNodePlusListener(NodePlusListener l) {
        mNodePlusListener = l;
    }

    @Override
    void handleBtSmartCharacteristicMessage(UUID service, UUID characteristic, byte[] value) {
        if ( service.compareTo(BtSmartDevice.BtSmartUuid.NODEPLUS_SERVICE.getUuid()) == 0
                && characteristic.compareTo(BtSmartDevice.BtSmartUuid.NODEPLUS_DATA.getUuid()) == 0 ) {
            handleNodePlusData(value);
        }
    }

    private void handleNodePlusData(byte[] value) {
        // Rpm is an unsigned little-endian 16-bit value from bytes 0 and 1: bytes 0x2C, 0x01 give
        // 256 + 44 = 300.
        int rpm =  (value[1] & 0xff) << 8;
        rpm += value[0] & 0xff ;

        int hr = value[2] & 0xff;

        // Not masked, so the error stays signed, -128 to 127, while heart rate from byte 2 is 0 to
        // 255.
        int error = value[3];
        if (mNodePlusListener != null)
            mNodePlusListener.onGetNodePlusData(rpm, hr, error);
    }
}
