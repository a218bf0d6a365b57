/*
 * Scans for BLE devices and passes the results to one OnDiscoveryListener. The constructor picks
 * the adapter for the platform level, creates a BtSmartScanner only when the device supports BLE,
 * and wires the inner scan listener to it. startDiscovery, cancelDiscovery and close drive the
 * scanner and the mIsDiscovering flag. Scanner callbacks are reposted through a Handler to the
 * thread that built the finder, where the listener receives start, device and finish events. With
 * looping on, a scan that ends while discovery is still flagged is restarted instead of being
 * reported as finished.
 */
package com.galrero.android.skaleutils.Device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.calterex.btsmart.BtSmartScanner;

public class BTDeviceFinder{
	private final static String TAG = "SkaleUtils";
	
	public class BluetoothDeviceInfo{
		public BluetoothDevice device;
		public int type; // BTDeviceFinder.DEVICE_TYPE_BT3 and BTDeviceFinder.DEVICE_TYPE_BT4
	}
	
	public static final int DEVICE_TYPE_BT3 = 0;
	public static final int DEVICE_TYPE_BT4 = 1;

	public static final int BT_NONE 	= -1;
	public static final int BT_OFF 		= 0;
	public static final int BT_READY 	= 1;
	
	protected Context mContext;
	private Handler mHandler;
	
	private boolean mIsFirstTime;
	/**
	 * True from startDiscovery until cancelDiscovery, close or a scan finish without looping; it
	 * stops a second scan from being started while one runs.
	 */
	private boolean mIsDiscovering;
	private boolean mIsLooping;

	private BluetoothAdapter mBluetoothAdapter;
	private BtSmartScanner mBtSmartScanner;
	
	private OnDiscoveryListener mOnDiscoveryListener;

	public interface OnDiscoveryListener{
		public void onDiscoveryStart();
		public void onDeviceScanned(BluetoothDeviceInfo device);
		public void onDiscoveryFinish();
	}
	
	@SuppressLint("NewApi")
	public BTDeviceFinder(Context context){
		mContext = context;
		// A Handler built without arguments binds to the constructing thread's Looper, so the
		// constructor must run on a Looper thread, and all listener calls arrive there.
		mHandler = new Handler();
		
		// Below API 18 the static default adapter is used; from API 18 on it comes from
		// BluetoothManager.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		else{
			final BluetoothManager bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		
		// Without BLE support the scanner stays null, and startDiscovery and cancelDiscovery then
		// do nothing.
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mBtSmartScanner = new BtSmartScanner(mBluetoothAdapter);
			mBtSmartScanner.setScanListener(mScanListener);
		}
		
		mIsFirstTime 	= true;
		mIsDiscovering 	= false;
		mIsLooping 		= false;
	}
	
	public void startDiscovery(){
		if(mBtSmartScanner != null && !mIsDiscovering){
			mIsDiscovering = true;
			mBtSmartScanner.startScan();
		}
	}
	
	public void setLoop(boolean enable){
		mIsLooping = enable;
	}
	
	public void cancelDiscovery(){
		// Unlike close, this stops the scanner even when no scan is flagged as running.
		if(mBtSmartScanner != null){
			mIsDiscovering = false;
			mBtSmartScanner.stopScan();
		}
	}
	
	public boolean isBluetoothEnable(){
		return mBluetoothAdapter.isEnabled();
	}
	
	public boolean isDiscovering(){
		return mIsDiscovering;
	}
	
	public void close(){
		if(mIsDiscovering){
			// The flag is cleared before stopScan so that onScanFinish reports a finish instead
			// of restarting a looping scan.
			mIsDiscovering = false;
			if(mBtSmartScanner != null)
				mBtSmartScanner.stopScan();
			// close also stops any classic discovery that is running on the adapter.
			if(mBluetoothAdapter.isDiscovering())
				mBluetoothAdapter.cancelDiscovery();
		}
	}
	
	public void setOnDiscoveryListener(OnDiscoveryListener listener){
		mOnDiscoveryListener = listener;
	}
	
	/**
	 * Unnamed devices are dropped. The listener is checked again inside the Runnable because it
	 * can be cleared between posting and running, and the pending event is then lost.
	 */
	protected void onFindDevice(final BluetoothDevice device, int type){
		if(device == null || device.getName() == null)
			return;
		if(mOnDiscoveryListener != null){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(mOnDiscoveryListener != null){
						BluetoothDeviceInfo info = new BluetoothDeviceInfo();
						info.device = device;
						info.type = DEVICE_TYPE_BT4;
						mOnDiscoveryListener.onDeviceScanned(info);
					}
				}
				
			});
		}
	}
	
	// ble scan listener
	private BtSmartScanner.ScanListener mScanListener = new BtSmartScanner.ScanListener(){
		@Override
		public void onScanStart() {
			if(mOnDiscoveryListener != null){
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(mOnDiscoveryListener != null)
							mOnDiscoveryListener.onDiscoveryStart();
					}
				});
			}
		}
		
		@Override
		public void onDeviceScanned(BluetoothDevice device, BtSmartScanner.ScanInfo info) {
			onFindDevice(device, DEVICE_TYPE_BT4);
		}
		
		@Override
		public void onScanFinish() {
			// The scan restarts with mIsDiscovering still true, so the listener sees no finish
			// between rounds.
			if(mIsLooping && mIsDiscovering)
				mBtSmartScanner.startScan();
			else{
				// Clearing the flag lets a later startDiscovery begin a new scan.
				mIsDiscovering = false;
				if(mOnDiscoveryListener != null){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							if(mOnDiscoveryListener != null)
								mOnDiscoveryListener.onDiscoveryFinish();
						}
					});
				}
			}
		}
	};
}
