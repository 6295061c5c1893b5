/*
 * Lacks FastBle's onScanFinished, which hands over the list of found devices.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/** Stand-in for FastBle's scan callback, which no registry serves. */
public interface BleScanCallback {

    void onScanStarted(boolean success);

    void onScanning(BleDevice bleDevice);
}
