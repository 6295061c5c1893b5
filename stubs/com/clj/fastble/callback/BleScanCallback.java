package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/** Stand-in for FastBle's scan callback, which no registry serves. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);
}
