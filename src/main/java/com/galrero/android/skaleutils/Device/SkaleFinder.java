/*
 * Narrows BTDeviceFinder to devices whose name starts with "Skale". It also makes cancelDiscovery
 * detach the listener.
 */
package com.galrero.android.skaleutils.Device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class SkaleFinder extends BTDeviceFinder {
	private final static String TAG = "SkaleUtils";
	
	public SkaleFinder(Context context) {
		super(context);
	}

	@Override
	public void close() {
		super.close();
	}
	
	@Override
	protected void onFindDevice(BluetoothDevice device, int type) {
		if(device != null){
			if(device.getName() != null && device.getName().startsWith("Skale")){
				super.onFindDevice(device, type);
			}
		}
	}
	
	@Override
	public void cancelDiscovery() {
		// The listener is removed first, so events that were posted but have not yet run are
		// dropped by the base class's null check.
		setOnDiscoveryListener(null);
		super.cancelDiscovery();
	}

}
