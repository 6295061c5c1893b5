/*
 * FastBle's is an abstract class whose methods also pass the gatt and the status.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/** Stand-in for FastBle's connection callback, which no registry serves. */
public interface BleGattCallback {

    void onConnectSuccess(BleDevice bleDevice);

    void onConnectFail(BleDevice bleDevice, BleException exception);

    void onDisConnected(BleDevice bleDevice);
}
