package com.example.administrator.android_car;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/** Plays one purifier through Robolectric's Bluetooth shadows: service fff0, fff1 notify, fff2 write. */
class Purifier {

    final BluetoothDevice device;
    final BluetoothGattCharacteristic notify = characteristic("fff1", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic write = characteristic("fff2", BluetoothGattCharacteristic.PROPERTY_WRITE);
    BluetoothGatt gatt;

    Purifier(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(String shortUuid, int property) {
        return new BluetoothGattCharacteristic(uuid(shortUuid), property, 0);
    }

    /** Accepts the app's latest connection and serves fff0 to its service discovery. */
    void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends these bytes as a notification of fff1. */
    void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        notify.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    /** Sends a valid frame: EF cmd len data.. xor FE. */
    void report(int cmd, int... data) {
        int[] frame = new int[data.length + 5];
        frame[0] = 0xEF;
        frame[1] = cmd;
        frame[2] = data.length;
        int xor = cmd ^ data.length;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = data[i];
            xor ^= data[i];
        }
        frame[frame.length - 2] = xor;
        frame[frame.length - 1] = 0xFE;
        send(frame);
    }

    /** The one-byte command that the app wrote last, or -1 if none since the last call. */
    int lastCommand() {
        byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
        write.setValue(new byte[]{0});
        gatt.writeCharacteristic(write);
        return sent == null || sent[0] == 0 ? -1 : sent[0] & 0xff;
    }
}
