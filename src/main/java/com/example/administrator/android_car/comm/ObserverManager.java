/*
 * Keeps one list of observers for the whole process and calls each of them, in the order they were
 * added, with the device that dropped. Every observer is called, whichever device it shows.
 */
package com.example.administrator.android_car.comm;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/** Hands a device's disconnect on to every registered Observer. */
public class ObserverManager {

    /**
     * Created eagerly, so MainActivity and the control screens all share this one list.
     */
    private static final ObserverManager INSTANCE = new ObserverManager();

    private final List<Observer> observers = new ArrayList<>();

    public static ObserverManager getInstance() {
        return INSTANCE;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void deleteObserver(Observer observer) {
        observers.remove(observer);
    }

    public void notifyObserver(BleDevice bleDevice) {
        for (Observer observer : observers) {
            observer.disConnected(bleDevice);
        }
    }
}
