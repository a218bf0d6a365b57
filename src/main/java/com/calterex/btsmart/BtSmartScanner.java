/*
 * Runs at most one LE scan at a time. startScan takes the scanner from the adapter, arms a stop
 * timer, tells the listener and starts scanning, and each result is passed on as the device plus a
 * ScanInfo. stopScan, called directly or by the timer, cancels the timer, stops the scan and
 * reports the finish. mLeScanner is non-null only while a scan runs, so a second start or stop
 * does nothing.
 */
package com.calterex.btsmart;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

/**
 * Bluetooth LE scan through the given adapter. A scan ends by itself after SCAN_PERIOD ms, on the
 * main thread, or early on stopScan; either way onScanFinish follows.
 */
@SuppressLint("MissingPermission")
public class BtSmartScanner {

    /**
     * 10000 ms, so a scan lasts at most ten seconds unless it is stopped sooner.
     */
    private static final long SCAN_PERIOD = 10000;

    public interface ScanListener {
        public void onScanStart();
        public void onDeviceScanned(BluetoothDevice device, ScanInfo info);
        public void onScanFinish();
    }

    /**
     * What the scan tells of a device: its signal strength and its advertisement bytes.
     */
    public static class ScanInfo {
        public final int rssi;
        public final byte[] scanRecord;

        public ScanInfo(int rssi, byte[] scanRecord) {
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }

    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to the main looper, so the timed stop runs on the main thread whichever thread started
     * the scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ScanListener mScanListener;
    private BluetoothLeScanner mLeScanner;

    public BtSmartScanner(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
    }

    public void setScanListener(ScanListener listener) {
        mScanListener = listener;
    }

    public void startScan() {
        if (mLeScanner != null)
            return;
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mHandler.postDelayed(mStopRunnable, SCAN_PERIOD);
        if (mScanListener != null)
            mScanListener.onScanStart();
        mLeScanner.startScan(mScanCallback);
    }

    public void stopScan() {
        if (mLeScanner == null)
            return;
        // Removing the timer stops an early-ended scan's timer from cutting a later scan short.
        mHandler.removeCallbacks(mStopRunnable);
        mLeScanner.stopScan(mScanCallback);
        // Cleared before onScanFinish, so the listener may start a new scan from inside it.
        mLeScanner = null;
        if (mScanListener != null)
            mScanListener.onScanFinish();
    }

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mScanListener != null) {
                // Nothing filters repeats, so one device can be reported many times. The record is
                // null when the result carries none.
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                mScanListener.onDeviceScanned(result.getDevice(), new ScanInfo(result.getRssi(), record));
            }
        }
    };
}
