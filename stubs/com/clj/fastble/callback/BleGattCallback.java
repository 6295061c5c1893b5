package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/** Stand-in for FastBle's connection callback, which no registry serves. */
public abstract class BleGattCallback {

    public abstract void onConnectSuccess(BleDevice bleDevice);

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onDisConnected(BleDevice bleDevice);
}
