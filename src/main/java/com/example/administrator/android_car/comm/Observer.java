/*
 * Callback through which ObserverManager reports that one device dropped.
 */
package com.example.administrator.android_car.comm;

import com.clj.fastble.data.BleDevice;

/** Told by ObserverManager when a device drops. */
public interface Observer {

    void disConnected(BleDevice bleDevice);
}
