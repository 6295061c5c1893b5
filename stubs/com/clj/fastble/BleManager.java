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

/**
 * Stand-in for FastBle's BleManager, which no registry serves: a small BLE client over
 * android.bluetooth, with only the members that the app calls.
 */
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

    /** Reports each device once a scan; onScanStarted(false) while Bluetooth is off. */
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

    /** Connects and discovers the services; the callback runs on the main thread. */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (connected(bleDevice) != null) {
            callback.onConnectSuccess(bleDevice);
            return;
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getKey(), connection);
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.gatt.disconnect();
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        if (characteristic != null) {
            // In place before the descriptor write, whose confirmation may come at once.
            connection.notifyCallbacks.put(characteristic.getUuid(), callback);
            if (setNotification(connection, characteristic, true)) {
                return;
            }
            connection.notifyCallbacks.remove(characteristic.getUuid());
        }
        callback.onNotifyFailure(new BleException("notify refused: " + uuidNotify));
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        return characteristic != null && connection.notifyCallbacks.remove(characteristic.getUuid()) != null
                && setNotification(connection, characteristic, false);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidWrite);
        if (characteristic != null) {
            connection.writeCallbacks.put(characteristic.getUuid(), callback);
            if (characteristic.setValue(data) && connection.gatt.writeCharacteristic(characteristic)) {
                return;
            }
            connection.writeCallbacks.remove(characteristic.getUuid());
        }
        callback.onWriteFailure(new BleException("write refused: " + uuidWrite));
    }

    public void clearCharacterCallback(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        if (connection != null) {
            connection.notifyCallbacks.clear();
            connection.writeCallbacks.clear();
        }
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        return connection != null && connection.connected ? connection : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String uuidService, String uuid) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private static boolean setNotification(Connection connection, BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        return descriptor != null && connection.gatt.setCharacteristicNotification(characteristic, enable)
                && descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                && connection.gatt.writeDescriptor(descriptor);
    }

    /** One device's GATT and the callbacks waiting on it. */
    private class Connection extends BluetoothGattCallback {

        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && (status != BluetoothGatt.GATT_SUCCESS || !gatt.discoverServices())) {
                gatt.disconnect();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                connections.remove(bleDevice.getKey());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            callback.onDisConnected(bleDevice);
                        } else {
                            callback.onConnectFail(bleDevice, new BleException("connection failed"));
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            connected = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectSuccess(bleDevice);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
            if (notifyCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallback.onNotifySuccess();
            } else if (notifyCallback != null) {
                notifyCallbacks.remove(uuid);
                notifyCallback.onNotifyFailure(new BleException("descriptor write failed: " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (notifyCallback != null) {
                notifyCallback.onCharacteristicChanged(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
            if (writeCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                writeCallback.onWriteSuccess(1, 1, characteristic.getValue());
            } else if (writeCallback != null) {
                writeCallback.onWriteFailure(new BleException("write failed: " + status));
            }
        }
    }
}
