/*
 * Android Handler base class that unpacks characteristic messages and hands them to service
 * subclasses. A sender posts a Message whose what selects the case and whose data Bundle carries
 * the service UUID, characteristic UUID and value under the keys SERVUUID, CHARUUID and CVALUE.
 * handleMessage runs on the handler's looper thread, extracts these and calls the abstract
 * handleBtSmartCharacteristicMessage, which each subclass filters by UUID.
 */
package com.calterex.btsmart.ServiceHandler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.calterex.btsmart.BtSmartDevice;

import java.util.UUID;

public abstract class BtSmartBaseServiceHandler extends Handler {

    public interface BtSmartGattActionListener {
        public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] value);
        public void onCharacteristicWriteComplete(UUID serviceUuid, UUID characteristicUuid, byte[] value);
    }

    protected BtSmartGattActionListener mGattActionListener;

    public void setBtSmartGattActionListener(BtSmartGattActionListener listener) {
        mGattActionListener = listener;
    }

    /**
     * Package-private and abstract, so only subclasses in this package can implement it; each
     * decides by UUID comparison whether a message concerns it.
     */
    abstract void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case BtSmartDevice.MESSAGE_WRITE_COMPLETE: {
                // Write complete: notify the listener, then handle the value like a notification
                Bundle bundleExtra = msg.getData();
                UUID uuid = ((ParcelUuid)bundleExtra.getParcelable("SERVUUID")).getUuid();
                UUID cuuid = ((ParcelUuid)bundleExtra.getParcelable("CHARUUID")).getUuid();
                byte[] value = bundleExtra.getByteArray("CVALUE");
                if ( mGattActionListener != null ) {
                    mGattActionListener.onCharacteristicWriteComplete(uuid, cuuid, value);
                }
            }
            // Also entered by fall-through from the case above, which has no break, so written
            // values reach subclasses too.
            case BtSmartDevice.MESSAGE_VALUE: {
                Bundle msgExtra = msg.getData();
                UUID serviceUUID = ((ParcelUuid)msgExtra.getParcelable("SERVUUID")).getUuid();
                UUID charUUID = ((ParcelUuid)msgExtra.getParcelable("CHARUUID")).getUuid();
                byte[] cValue = msgExtra.getByteArray("CVALUE");
                handleBtSmartCharacteristicMessage(serviceUUID, charUUID,cValue);
                break;
            }
            default:
                break;
        }
    }
}
