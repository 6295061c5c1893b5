/*
 * A BLE client built on android.bluetooth. Each device gets a Connection, which is its GATT
 * callback, and the Connection enters connections only after service discovery succeeds. notify
 * and write act on that GATT.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Stand-in for FastBle's BleManager, which no registry serves: a small BLE client over android.bluetooth. */
public class BleManager {

    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
    }

    /**
     * Runs until cancelScan and never reports a finished list. FastBle's scan stops after a
     * timeout and calls onScanFinished.
     */
    public void scan(final BleScanCallback callback) {
        cancelScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        final Set<String> seen = new HashSet<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (seen.add(result.getDevice().getAddress())) {
                    callback.onScanning(new BleDevice(result.getDevice()));
                }
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
    }

    public void cancelScan() {
        if (scanCallback != null) {
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    /**
     * Returns nothing. FastBle's connect returns the BluetoothGatt and first calls onStartConnect.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (connection(bleDevice) != null) {
            callback.onConnectSuccess(bleDevice);
            return;
        }
        Connection connection = new Connection(bleDevice, callback);
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.gatt.disconnect();
        }
    }

    /** One notifying characteristic a device. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        if (characteristic == null || !connection.setNotification(characteristic, callback)) {
            callback.onNotifyFailure(new BleException("notify refused"));
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        return characteristic != null && connection.setNotification(characteristic, null);
    }

    /** One write at a time a device, as GATT allows. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidWrite);
        if (characteristic != null && characteristic.setValue(data)) {
            connection.writeCallback = callback;
            if (connection.gatt.writeCharacteristic(characteristic)) {
                return;
            }
            connection.writeCallback = null;
        }
        callback.onWriteFailure(new BleException("write refused"));
    }

    public void clearCharacterCallback(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        if (connection != null) {
            connection.notifyCallback = null;
            connection.writeCallback = null;
        }
    }

    /** Only connected devices are in connections. */
    private Connection connection(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getKey());
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String uuidService, String uuid) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    /** One device's GATT and the callbacks waiting on it. */
    private class Connection extends BluetoothGattCallback {

        final BleDevice bleDevice;
        final BleGattCallback callback;
        BleNotifyCallback notifyCallback;
        BleWriteCallback writeCallback;
        BluetoothGatt gatt;
        boolean connected;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        /** Turns notifications on for the callback, or off for null. */
        boolean setNotification(BluetoothGattCharacteristic characteristic, BleNotifyCallback callback) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            // In place before the descriptor write, whose confirmation may come at once.
            notifyCallback = callback;
            boolean on = callback != null;
            return descriptor != null && gatt.setCharacteristicNotification(characteristic, on)
                    && descriptor.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                    && gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && (status != BluetoothGatt.GATT_SUCCESS || !gatt.discoverServices())) {
                gatt.disconnect();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                connections.remove(bleDevice.getKey());
                tell(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            } else {
                connected = true;
                connections.put(bleDevice.getKey(), this);
                tell(true);
            }
        }

        /** Tells the app on the main thread: connected, or else dropped or failed. */
        private void tell(final boolean success) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        callback.onConnectSuccess(bleDevice);
                    } else if (connected) {
                        callback.onDisConnected(bleDevice);
                    } else {
                        callback.onConnectFail(bleDevice, new BleException("connection failed"));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback pending = notifyCallback;
            if (pending != null && status == BluetoothGatt.GATT_SUCCESS) {
                pending.onNotifySuccess();
            } else if (pending != null) {
                notifyCallback = null;
                pending.onNotifyFailure(new BleException("descriptor write failed: " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (notifyCallback != null) {
                notifyCallback.onCharacteristicChanged(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback pending = writeCallback;
            writeCallback = null;
            if (pending != null && status == BluetoothGatt.GATT_SUCCESS) {
                pending.onWriteSuccess(1, 1, characteristic.getValue());
            } else if (pending != null) {
                pending.onWriteFailure(new BleException("write failed: " + status));
            }
        }
    }
}
