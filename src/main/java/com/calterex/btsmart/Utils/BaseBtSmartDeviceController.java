/*
 * Wraps one BtSmartDevice for a Bluetooth peripheral and turns its event listener callbacks into
 * protected hook methods that subclasses override. The constructor builds the device and a
 * BatteryHandler and attaches private listeners to both. Connect, disconnect and the battery and
 * RSSI requests go straight to the device. Connect and disconnect events call the matching hook
 * and then update mIsConnected, which isConnected reports. Battery readings go from the device
 * through the BatteryHandler to onDeviceBatteryLevelUpdate.
 */
package com.calterex.btsmart.Utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calterex.btsmart.BtSmartDevice;
import com.calterex.btsmart.ServiceHandler.BatteryHandler;

import java.util.UUID;

public abstract class BaseBtSmartDeviceController
{
    private static final String TAG = "BaseBtSmartDeviceController";
    
    protected BtSmartDevice mDevice;
    protected BatteryHandler mBatteryHandler;
    /**
     * Starts false and is changed only by the onConnected and onDisconnected callbacks of the
     * device listener.
     */
    protected boolean mIsConnected;
    
    protected abstract void onDeviceConnected();
    
    protected abstract void onDeviceDisconnected();
    
    /**
     * These optional hooks do nothing by default, so a subclass overrides only the events it cares
     * about.
     */
    protected void onDeviceMessageRequestFail(final int requestId, final UUID serviceUuid, final UUID charUuid)
    {
        
    }
    
    protected void onDeviceRssiUpdate(final int rssi)
    {
        
    }
    
    protected void onDeviceBonded()
    {
        
    }
    
    protected void onDeviceBondRequest()
    {
        
    }
    
    protected void onDeviceBatteryLevelUpdate(final int batteryLevel)
    {
        
    }
    
    public BaseBtSmartDeviceController(final Context context, final BluetoothDevice bluetoothDevice)
    {
        // The listener fields declared below are instance initializers, which Java runs before
        // this constructor body, so they are already set when passed here.
        this.mDevice = new BtSmartDevice(context, bluetoothDevice);
        this.mDevice.setEventListener(mEventListener);
        
        this.mBatteryHandler = new BatteryHandler();
        this.mBatteryHandler.setListener(mBatteryListener);
        
        this.mIsConnected = false;
    }
    
    private BatteryHandler.Listener mBatteryListener = new BatteryHandler.Listener() {
        @Override
        public void onGetBatteryLevel(final int batteryLevel)
        {
            onDeviceBatteryLevelUpdate(batteryLevel);
        }
    };
    
    /**
     * 连接设备
     */
    public void connect(boolean gotBonded)
    {
        this.mDevice.connectAsClient(gotBonded);
    }
    
    public void disconnect()
    {
        this.mDevice.disconnect();
    }
    
    public String getName()
    {
        return this.mDevice.getName();
    }
    
    public String getAddress()
    {
        return this.mDevice.getAddress();
    }
    
    public boolean isConnected()
    {
        return this.mIsConnected;
    }
    
    public void requestBatteryLevel()
    {
        // Asks for the BATTERY_LEVEL characteristic of BATTERY_SERVICE with request id 0, handing
        // the reply to mBatteryHandler, whose listener passes the level on to
        // onDeviceBatteryLevelUpdate.
        this.mDevice.requestCharacteristicValue(0, BtSmartDevice.BtSmartUuid.BATTERY_SERVICE.getUuid(), BtSmartDevice.BtSmartUuid.BATTERY_LEVEL.getUuid(), this.mBatteryHandler);
    }

    public void requestRssi()
    {
        if (this.mDevice == null)
        {
            return ;
        }
        
        this.mDevice.requestRssi();
    }
    
    /*
     * 为每个设备添加监听器
     */

    private BtSmartDevice.BtSmartEventListener mEventListener = new BtSmartDevice.BtSmartEventListener() {
        
        @Override
        public void onRssiUpdate(final int rssi)
        {
        	/*
        	 * 改变设备的RSSI值
        	 */
        	onDeviceRssiUpdate(rssi);
        }
        
        @Override
        public void onMessageRequestFail(final int requestId, final UUID serviceUuid, final UUID charUuid)
        {
        	onDeviceMessageRequestFail(requestId, serviceUuid, charUuid);
        }
        
        @Override
        public void onDisconnected()
        {
        	// The hook runs before the flag is cleared, so isConnected() still returns true inside
        	// onDeviceDisconnected.
        	onDeviceDisconnected();
        	
            BaseBtSmartDeviceController.this.mIsConnected = false;
        }
        
        @Override
        public void onConnected()
        {
            
            // The flag is set only after this hook returns, so isConnected() still returns false
            // inside onDeviceConnected.
            onDeviceConnected();
            
            BaseBtSmartDeviceController.this.mIsConnected = true;
        }
        
        @Override
        public void onBonded()
        {
            
            onDeviceBonded();
        }
        
        @Override
        public void onBondRequest()
        {
            
            onDeviceBondRequest();
        }
    };
    
}
