package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBle's write callback, which no registry serves. */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
