/*
 * FastBle's is an abstract class, not an interface.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBle's notify callback, which no registry serves. */
public interface BleNotifyCallback {

    void onNotifySuccess();

    void onNotifyFailure(BleException exception);

    void onCharacteristicChanged(byte[] data);
}
