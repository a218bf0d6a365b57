/*
 * Wraps one BluetoothGatt connection. The public request methods wrap each call as a Request and
 * queue it. nextRequest starts them one at a time through startRequest, and the GATT callbacks end
 * the running one through finishRequest, which posts its answer and starts the next. The queue,
 * the running request and the notification map are shared with the GATT callback thread, so they
 * are changed only under this object's lock, and a disconnect empties all three. A request made
 * before connectAsClient fails at once, because mGatt is still null.
 */
package com.calterex.btsmart;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT client of one Bluetooth Smart device. Android's GATT takes one operation at a time, so the
 * requests run in turn, in the order made. Each answer goes to the Handler that its request named
 * as a Message with what MESSAGE_VALUE for a value read or notified and MESSAGE_WRITE_COMPLETE for
 * a write done, its Bundle holding "SERVUUID" and "CHARUUID" as ParcelUuid and "CVALUE" as the
 * bytes. A request that cannot run or that fails reaches onMessageRequestFail.
 */
@SuppressLint("MissingPermission")
public class BtSmartDevice {

    /**
     * Each constant holds a full 128-bit UUID built once by the constructor; getUuid gives what
     * callers pass to the request methods.
     */
    public enum BtSmartUuid {
        BATTERY_SERVICE("180F"),
        BATTERY_LEVEL("2A19"),
        DEVICE_INFORMATION_SERVICE("180A"),
        MANUFACTURER_NAME("2A29"),
        SERIAL_NUMBER("2A25"),
        HARDWARE_REVISION("2A27"),
        FIRMWARE_REVISION("2A26"),
        SOFTWARE_REVISION("2A28"),
        HEALTH_THERMOMETER_SERVICE("1809"),
        TEMPERATURE_MEASUREMENT("2A1C"),
        CSC_SERVICE("1816"),
        CSC_MEASUREMENT("2A5B"),
        CSC_FEATURE("2A5C"),
        SENSOR_LOCATION("2A5D"),
        WEIGHTSCALE_SERVICE("181D"),
        WEIGHTSCALE_MEASURE("2A9D"),
        CLIENT_CHARACTERISTIC_CONFIG("2902"),
        // The Bluetooth SIG assigns no number to the ones below: these UUIDs are this project's own.
        WEIGHTSCALE_COMMAND("e5b90001-9f08-4e27-b18b-a2ff7a0321ee"),
        WEIGHTSCALE_BUTTON_NOTIF("e5b90002-9f08-4e27-b18b-a2ff7a0321ee"),
        ATOMAXLIGHT_SERVICE("e5b90003-9f08-4e27-b18b-a2ff7a0321ee"),
        ATOMAXLIGHT_LEVEL_DIRECT_CONFIG("e5b90004-9f08-4e27-b18b-a2ff7a0321ee"),
        ATOMAXLIGHT_LEVEL_FADE_CONFIG("e5b90005-9f08-4e27-b18b-a2ff7a0321ee"),
        NODEPLUS_SERVICE("e5b90006-9f08-4e27-b18b-a2ff7a0321ee"),
        NODEPLUS_DATA("e5b90007-9f08-4e27-b18b-a2ff7a0321ee");

        private final UUID mUuid;

        /** A 16-bit SIG number is placed in the Bluetooth base UUID. */
        BtSmartUuid(String uuid) {
            // Example: "180F" becomes 0000180F-0000-1000-8000-00805f9b34fb. Any string that is not
            // four characters long must already be a full UUID, or fromString throws
            // IllegalArgumentException.
            mUuid = UUID.fromString(uuid.length() == 4 ? "0000" + uuid + "-0000-1000-8000-00805f9b34fb" : uuid);
        }

        public UUID getUuid() {
            return mUuid;
        }
    }

    /**
     * Most calls come from the GATT callback thread and bond changes from the main thread.
     * onMessageRequestFail can also come synchronously, from inside the request call, when the
     * request cannot start.
     */
    public interface BtSmartEventListener {
        public void onRssiUpdate(int rssi);
        public void onMessageRequestFail(int requestId, UUID serviceUuid, UUID charUuid);
        public void onDisconnected();
        public void onConnected();
        public void onBonded();
        public void onBondRequest();
    }

    /**
     * The what codes of messages sent to request handlers. Callbacks with nothing to deliver pass
     * -1 to finishRequest instead, and it then sends nothing.
     */
    public static final int MESSAGE_VALUE = 3;
    public static final int MESSAGE_WRITE_COMPLETE = 11;

    private enum RequestType { READ, NOTIFY, WRITE, RSSI }

    /**
     * One queued operation: id and the UUIDs are echoed back on failure, and handler gets the
     * answer. RSSI requests carry id 0 and nulls.
     */
    private static class Request {
        final RequestType type;
        final int id;
        final UUID serviceUuid;
        final UUID charUuid;
        final byte[] value;
        final Handler handler;

        Request(RequestType type, int id, UUID serviceUuid, UUID charUuid, byte[] value, Handler handler) {
            this.type = type;
            this.id = id;
            this.serviceUuid = serviceUuid;
            this.charUuid = charUuid;
            this.value = value;
            this.handler = handler;
        }
    }

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BtSmartEventListener mEventListener;
    /**
     * Set by connectAsClient and again by the connected callback, and nulled on disconnect.
     * Readers copy it to a local first because the callback thread may null it between the check
     * and the use.
     */
    private BluetoothGatt mGatt;
    private final Queue<Request> mRequests = new LinkedList<Request>();
    /**
     * Null exactly when no request is waiting for a GATT callback; while it is non-null,
     * nextRequest starts nothing.
     */
    private Request mCurrentRequest;
    /**
     * Filled when a NOTIFY request starts and kept until disconnect. Notifications for a
     * characteristic with no entry are dropped.
     */
    private final Map<BluetoothGattCharacteristic, Handler> mNotificationHandlers = new HashMap<BluetoothGattCharacteristic, Handler>();
    /**
     * Keeps register and unregister paired, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private boolean mBondReceiverRegistered;

    public BtSmartDevice(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void setEventListener(BtSmartEventListener listener) {
        mEventListener = listener;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    /**
     * Opens the GATT connection; onConnected follows once the link is up and its services are
     * known. gotBonded tells whether the device is bonded already: the link is opened the same way.
     */
    public void connectAsClient(boolean gotBonded) {
        if (!mBondReceiverRegistered) {
            mContext.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            mBondReceiverRegistered = true;
        }
        // autoConnect is false, so the connection is tried directly. The returned gatt is kept so
        // that disconnect works even before the connected callback arrives.
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * The queue and handler map are emptied only when the disconnected callback arrives, so
     * requests already queued may still run until then.
     */
    public void disconnect() {
        if (mBondReceiverRegistered) {
            mContext.unregisterReceiver(mBondReceiver);
            mBondReceiverRegistered = false;
        }
        if (mGatt != null)
            mGatt.disconnect();
    }

    public boolean hasService(UUID serviceUuid) {
        BluetoothGatt gatt = mGatt;
        return gatt != null && gatt.getService(serviceUuid) != null;
    }

    public void requestCharacteristicValue(int requestId, UUID serviceUuid, UUID charUuid, Handler handler) {
        addRequest(new Request(RequestType.READ, requestId, serviceUuid, charUuid, null, handler));
    }

    public void requestCharacteristicNotification(int requestId, UUID serviceUuid, UUID charUuid, Handler handler) {
        addRequest(new Request(RequestType.NOTIFY, requestId, serviceUuid, charUuid, null, handler));
    }

    public void writeCharacteristicValue(int requestId, UUID serviceUuid, UUID charUuid, byte[] value, Handler handler) {
        addRequest(new Request(RequestType.WRITE, requestId, serviceUuid, charUuid, value, handler));
    }

    /**
     * The answer goes to onRssiUpdate, not to a handler message. A failure reports id 0 with null
     * UUIDs.
     */
    public void requestRssi() {
        addRequest(new Request(RequestType.RSSI, 0, null, null, null, null));
    }

    /**
     * Appending and starting under one lock keeps requests in call order, even when they come from
     * several threads.
     */
    private synchronized void addRequest(Request request) {
        mRequests.add(request);
        nextRequest();
    }

    /**
     * Starts the next request when none is running. GATT may answer inside the call that starts
     * a request, which then finishes it and starts the next one itself.
     */
    private synchronized void nextRequest() {
        // If a start fails, the loop goes straight to the next queued request, so one bad request
        // never stalls the queue. If a nested finishRequest has already started another request,
        // mCurrentRequest is set again and the loop stops.
        while (mCurrentRequest == null && !mRequests.isEmpty()) {
            Request request = mRequests.poll();
            mCurrentRequest = request;
            if (!startRequest(request)) {
                // Cleared before fail, so a listener that queues a new request from
                // onMessageRequestFail can start it; the lock held here is reentrant.
                mCurrentRequest = null;
                fail(request);
            }
        }
    }

    /**
     * Returns whether a GATT operation was issued. It returns false when there is no connection,
     * when the service or characteristic is missing, or when the call is refused.
     */
    private boolean startRequest(Request request) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null)
            return false;
        if (request.type == RequestType.RSSI)
            return gatt.readRemoteRssi();
        BluetoothGattService service = gatt.getService(request.serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(request.charUuid);
        if (characteristic == null)
            return false;
        switch (request.type) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                // The characteristic object carries the outgoing bytes, so its value must be set
                // just before writeCharacteristic.
                characteristic.setValue(request.value);
                return gatt.writeCharacteristic(characteristic);
            default:
                // NOTIFY needs the Client Characteristic Configuration descriptor.
                // setCharacteristicNotification routes changes to this client, and the descriptor
                // write tells the device to send them.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid());
                if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true))
                    return false;
                // Stored before the descriptor write so that a notification arriving right after
                // it is already routed.
                mNotificationHandlers.put(characteristic, request.handler);
                // A characteristic that only indicates is switched on for indications.
                descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                // true means only that the write was issued; onDescriptorWrite ends the request
                // later.
                return gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Ends the running request: on success its answer, if any, goes to its handler as a message of
     * what; else it fails.
     */
    private synchronized void finishRequest(int status, int what, byte[] value) {
        // A callback that arrives with no request running, such as a late one after a disconnect,
        // is ignored.
        Request request = mCurrentRequest;
        if (request == null)
            return;
        mCurrentRequest = null;
        // A failed status reports the request and sends no message; in both cases the queue moves
        // on.
        if (status != BluetoothGatt.GATT_SUCCESS)
            fail(request);
        else if (request.handler != null && what >= 0)
            sendMessage(request.handler, what, request.serviceUuid, request.charUuid, value);
        nextRequest();
    }

    private void fail(Request request) {
        if (mEventListener != null)
            mEventListener.onMessageRequestFail(request.id, request.serviceUuid, request.charUuid);
    }

    /**
     * The message is posted to the handler's own looper, so the value arrives later on that
     * thread, not inside the GATT callback.
     */
    private static void sendMessage(Handler handler, int what, UUID serviceUuid, UUID charUuid, byte[] value) {
        Bundle data = new Bundle();
        data.putParcelable("SERVUUID", new ParcelUuid(serviceUuid));
        data.putParcelable("CHARUUID", new ParcelUuid(charUuid));
        data.putByteArray("CVALUE", value);
        Message message = handler.obtainMessage(what);
        message.setData(data);
        message.sendToTarget();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                // Services are discovered before onConnected is reported, so requests made after
                // onConnected can find their characteristics.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Requests still queued or running are dropped here without an
                // onMessageRequestFail call.
                gatt.close();
                synchronized (BtSmartDevice.this) {
                    mGatt = null;
                    mRequests.clear();
                    mCurrentRequest = null;
                    mNotificationHandlers.clear();
                }
                if (mEventListener != null)
                    mEventListener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery drops the link, so the listener gets onDisconnected instead of
            // onConnected.
            if (status != BluetoothGatt.GATT_SUCCESS)
                gatt.disconnect();
            else if (mEventListener != null)
                mEventListener.onConnected();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            finishRequest(status, MESSAGE_VALUE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The characteristic still holds the bytes that were written, so
            // MESSAGE_WRITE_COMPLETE carries the value sent.
            finishRequest(status, MESSAGE_WRITE_COMPLETE, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            finishRequest(status, -1, null);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is reported before finishRequest starts the next request.
            if (status == BluetoothGatt.GATT_SUCCESS && mEventListener != null)
                mEventListener.onRssiUpdate(rssi);
            finishRequest(status, -1, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Handler handler;
            // The lookup is locked because a disconnect empties the map. Notifications bypass the
            // queue and never end a request.
            synchronized (BtSmartDevice.this) {
                handler = mNotificationHandlers.get(characteristic);
            }
            if (handler != null)
                sendMessage(handler, MESSAGE_VALUE, characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
        }
    };

    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast covers every device, so only this device's changes go on. Other bond
            // states, BOND_NONE among them, are not reported.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (mEventListener == null || !mDevice.equals(device))
                return;
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (state == BluetoothDevice.BOND_BONDING)
                mEventListener.onBondRequest();
            else if (state == BluetoothDevice.BOND_BONDED)
                mEventListener.onBonded();
        }
    };
}
