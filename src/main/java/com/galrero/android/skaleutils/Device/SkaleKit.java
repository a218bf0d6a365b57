/*
 * Controls a Skale scale over BLE. The constructor wires the weight-scale and thermometer service
 * handlers to inner listeners. startMeasure subscribes to weight notifications and starts a
 * WaitReady thread that sends empty commands until the first weight arrives. Each reading is
 * stored and passed to WeightListener. In software-tare mode, tare() arms a phase in which
 * readings feed a WeightStableChecker and are averaged into a zero level, and reports are held
 * back until that phase ends. Connection, RSSI, battery and button events go to SkaleListener.
 */
package com.galrero.android.skaleutils.Device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.galrero.android.skaleutils.Controller.WeightStableChecker;
import com.calterex.btsmart.BtSmartDevice.BtSmartUuid;
import com.calterex.btsmart.ServiceHandler.BtSmartBaseServiceHandler;
import com.calterex.btsmart.ServiceHandler.HealthThermometerHandler;
import com.calterex.btsmart.ServiceHandler.WeightScaleHandler;
import com.calterex.btsmart.Utils.BaseBtSmartDeviceController;

import java.util.UUID;

public class SkaleKit extends BaseBtSmartDeviceController{
	private static final String TAG = "SkaleKit";
	
	/**
	 * The tare ends on the sixth stable reading, when the count first exceeds 5.
	 */
	private static final int TARE_WAIT_CNT = 5;
	public enum ERROR{
		ERROR_INVALID_DEVICE
	}
	
	public static final float LEVEL_LOW = 200;
	public static final float LEVEL_MED = 1000f;
	public static final float LEVEL_MAX = 2000f;
	
	protected WeightScaleHandler mWSHandler;
	protected HealthThermometerHandler mHTHandler;
	
	private WeightListener mWeightListener;
	private SkaleListener mSkaleListener;
	
	/**
	 * The raw reading last notified, before any tare offset is taken off.
	 */
	private float mValue;
	private WaitReady mWaitReady;
	/**
	 * Stays false from startMeasure until the first weight notification; the WaitReady loop ends
	 * when it becomes true.
	 */
	private boolean mIsGetValue;
	
	private WeightStableChecker mTareStableChecker;
	private boolean mTareFlag;
	private int mTareCnt;
	/**
	 * Offset taken off raw readings in software mode; it starts at 0.
	 */
	private float mTareZeroLevel;
	
	/**
	 * Time of the last click that was forwarded, used for the 500 ms debounce.
	 */
	private long mButtonClickedTime;
	private boolean mTareFromHW = false;
	
	public SkaleKit(Context context, BluetoothDevice device) {
		super(context, device);
		mWSHandler = new WeightScaleHandler();
		mWSHandler.setBtSmartGattActionListener(mBtSmartGattActionListener);
		mWSHandler.setListener(mWSListener);
		
		mHTHandler = new HealthThermometerHandler();
		mHTHandler.setBtSmartGattActionListener(mBtSmartGattActionListener);
		mHTHandler.setListener(mHTListener);
		
		mIsGetValue = false;
		
		mTareStableChecker = new WeightStableChecker(mTareStableListener);
	}
	
	/**
	 * In software mode, raw 250.4 with zero 50.2 gives 200.2; unlike notified values, small
	 * negatives are not clamped here.
	 */
	public float getWeight(){
		if(mTareFromHW){
			return mValue;
		}else{
			return mValue - mTareZeroLevel;
		}
	}
	
	public void setWeightListener(WeightListener listener){
		mWeightListener = listener;
	}
	
	public void setSkaleListener(SkaleListener listener){
		mSkaleListener = listener;
	}
	
	/**
	 * In hardware mode the scale zeroes itself when the command characteristic is written;
	 * otherwise the zero level is learnt from the readings that follow.
	 */
	public void tare(){
		if(mTareFromHW){
			byte[] data = new byte[2];
			data[0] = (byte) 0x10;
			data[1] = (byte) 0x00;
			mDevice.writeCharacteristicValue(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_COMMAND.getUuid(), data, mWSHandler);
		}else{
			tareBySoftWare();
		}
	}
	
	/**
	 * Asks the system for the GATT connection state of this device and returns true only for
	 * STATE_CONNECTED.
	 */
	public boolean isConnectedWithContext(Context context) {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		int connectionState = bluetoothManager.getConnectionState(mDevice.getBluetoothDevice(), BluetoothProfile.GATT);
		Log.d("SKDEV", "btManager "+bluetoothManager+",  btManager.getConnectionState(mDevice.getBluetoothDevice(), 0) --> " + connectionState );
		if (connectionState == BluetoothProfile.STATE_CONNECTED)
			return true;
		else
			return false;
	}
	
	/**
	 * Resetting the flag first makes the new WaitReady poll again even if readings arrived
	 * earlier.
	 */
	public void startMeasure(){
		mIsGetValue = false;
		
		mDevice.requestCharacteristicNotification(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid(), mWSHandler);
		if (mTareFromHW){
			mDevice.requestCharacteristicNotification(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid(), mWSHandler);
		}else
		mDevice.requestCharacteristicNotification(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_MEASURE.getUuid(), mWSHandler);
		mWaitReady = new WaitReady();
		mWaitReady.start();
	}
	/**
	 * Button notifications arrive at mWSListener.onButtonClicked.
	 */
	public void startListenButton(){
		mDevice.requestCharacteristicNotification(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF.getUuid(), mWSHandler);
		if(mTareFromHW){
			mDevice.requestCharacteristicNotification(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF.getUuid(), mWSHandler);
		}else
		mDevice.requestCharacteristicNotification(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_BUTTON_NOTIF.getUuid(), mWSHandler);
	}
	
	/**
	 * The checker is forced unstable, so the zero is only learnt again after the readings settle
	 * anew.
	 */
	private void tareBySoftWare(){
	    mTareCnt = 0;
	    mTareFlag = true;
	    mTareStableChecker.setUnstable();
	}
	
	/**
	 * In the call that turns stable, the listener first sets the zero to the reading, so averaging
	 * keeps it. With stable readings of 100.0, 100.2 and 100.0, the zero goes 100.0, 100.1,
	 * 100.05. If stability is lost, the listener resets the count.
	 */
	private void handleTare(){
		mTareStableChecker.check(mValue);
		if(mTareStableChecker.isStable()){
			mTareCnt++;
			mTareZeroLevel = (mValue + mTareZeroLevel) / 2; 
			if(mTareCnt > TARE_WAIT_CNT)
				mTareFlag = false;
		}
	}
	
	/**
	 * Waits 2 s, then sends up to 10 empty commands 500 ms apart until a weight arrives or the
	 * wait is cancelled. An interrupt only ends the current sleep.
	 */
	private class WaitReady extends Thread{
		private boolean mRun = true;
		public WaitReady(){}
	    public void run(){
	    	int cnt = 0;
	    	try {
				sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	    	while(!mIsGetValue && mRun && (cnt < 10)){
	    		sendEmptyCommand();
	    		cnt ++;
	    		try {
	    			sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	// Clearing the outer reference keeps a later disconnect from cancelling a finished
	    	// thread; a newer thread started by startMeasure keeps its reference.
	    	if(mWaitReady == this)
	    		mWaitReady = null;
	    }
	    public void cancelWait(){
	    	mRun = false;
	    }
	}
	
	private void sendEmptyCommand(){
		byte[] data = new byte[2];
		data[0] = (byte) 0x00;
		data[1] = (byte) 0x00;
		mDevice.writeCharacteristicValue(0, BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid(), BtSmartUuid.WEIGHTSCALE_COMMAND.getUuid(), data, mWSHandler);
	}
	
	private WeightScaleHandler.Listener mWSListener = new WeightScaleHandler.Listener(){
		@Override
		public void onWeightNotified(float weight) {
			// The first reading stops the polling thread.
			if(!mIsGetValue){
				mIsGetValue = true;
				if(mWaitReady != null){
					mWaitReady.cancelWait();
					mWaitReady = null;
				}
			}
			
			// Stored before the tare logic so that handleTare and getWeight see this reading.
			mValue = weight;
			if(mTareFromHW){
				if(mWeightListener != null)
					mWeightListener.onWeightUpdate(weight);
			}else{
				if(mTareFlag)
					handleTare();
				// handleTare may clear the flag, so it is checked again: the reading that
				// completes the tare is reported, and earlier ones in the tare phase are dropped.
				if(mTareFlag)
					return;
				float value = weight - mTareZeroLevel;
				// Zero 100.03 and weight 100.0 give -0.03, which is reported as 0; values of -0.05
				// or below pass unchanged.
				if(value < 0 && value > -0.05f){
					value = 0f;
				}
				if(mWeightListener != null)
					mWeightListener.onWeightUpdate(value);
			}
		}
		@Override
		public void onButtonClicked(int id) {
			long time = System.currentTimeMillis();
			long diff = time - mButtonClickedTime;
			// The time is only updated when a click is forwarded, so repeated fast presses do not
			// extend the window.
			if(diff < 500)
				return;
			mButtonClickedTime = time;
			if(mSkaleListener != null){
				mSkaleListener.onButtonClicked(id);
			}
		}
	};
	
	private HealthThermometerHandler.Listener mHTListener = new HealthThermometerHandler.Listener(){
		public void onTemperatureGet(float temp){
		}
	};
	
	private WeightStableChecker.Listener mTareStableListener = new WeightStableChecker.Listener(){
		@Override
		public void onStableChange(boolean isStable) {
			// Acts only in the tare phase: on stable, the zero jumps to the current reading and
			// averaging starts from there; on unstable, the count restarts.
			if(mTareFlag){
				if(isStable){
					mTareZeroLevel = mValue;
				}else{
					mTareCnt = 0;
				}
			}
		}
	};
	
	private BtSmartBaseServiceHandler.BtSmartGattActionListener mBtSmartGattActionListener = new BtSmartBaseServiceHandler.BtSmartGattActionListener(){

		@Override
		public void onCharacteristicWriteComplete(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		}
		@Override
		public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		}
	};
	
	@Override
	protected void onDeviceConnected() {
		if(mSkaleListener != null){
			mSkaleListener.onConnected();
			// The service check runs only when a SkaleListener is set, and the error follows the
			// onConnected call.
			if (!mDevice.hasService(BtSmartUuid.WEIGHTSCALE_SERVICE.getUuid())) {
				mSkaleListener.onErrorOccur(ERROR.ERROR_INVALID_DEVICE);
			}
		}
	}

	@Override
	protected void onDeviceDisconnected() {
		if(mSkaleListener != null){
			mSkaleListener.onDisconnected();
		}
		// A disconnect ends the polling loop at its next check.
		if(mWaitReady != null)
			mWaitReady.cancelWait();
	}

	@Override
	protected void onDeviceBonded() {
	}

	@Override
	protected void onDeviceBondRequest() {
	}

	@Override
	protected void onDeviceRssiUpdate(int rssi) {
		if(mSkaleListener != null){
			mSkaleListener.onRssiUpdate(rssi);
		}
	}

	@Override
	protected void onDeviceBatteryLevelUpdate(int batteryLevel) {
		if(mSkaleListener != null){
			mSkaleListener.onBatteryLevelUpdate(batteryLevel);
		}
	}
	
	
	
	/**
	 * Above 1000 no decimals are shown, otherwise one: 1000.0 gives "1000.0" and 1234.56 gives
	 * "1235". String.format uses the default locale, so the decimal separator can differ.
	 */
	public static String getDisplayString(float weight){
		if(weight > LEVEL_MED){
			return String.format("%1.0f", weight);
		}else{
			return String.format("%1.1f", weight);
		}
	}
	
	public interface WeightListener{
		public void onWeightUpdate(float weight);
	}
	public interface SkaleListener{
		public void onConnected();
		public void onDisconnected();
		public void onButtonClicked(int buttonId);
		public void onErrorOccur(ERROR error);
		public void onRssiUpdate(int rssi);
		public void onBatteryLevelUpdate(int level);
	}
}
