/*
 * Starts the app: sets up BleManager, scans for BLE devices into a list, and connects to a tapped
 * device before opening OperationActivity with it. devices and deviceAdapter are filled and
 * cleared together, so a row's position is also the index of its BleDevice. A drop of a connected
 * device goes to ObserverManager, which passes it to the open control screens. The receiver
 * registered in onCreate is unregistered in onDestroy, and Bluetooth going off empties both lists.
 */
package com.example.administrator.android_car;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.example.administrator.android_car.comm.ObserverManager;

import java.util.ArrayList;
import java.util.List;

/** The start: lists the devices that a scan finds and opens OperationActivity for a tapped one. */
public class MainActivity extends AppCompatActivity {

    /**
     * Scanned devices in row order. Position p in the list view is devices.get(p), so this list
     * must change only in step with deviceAdapter.
     */
    private final List<BleDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    private BluetoothListenerReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // BleManager is set up here, before the scan button or a row tap can use it.
        BleManager.getInstance().init(getApplication());

        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list_device = findViewById(R.id.list_device);
        list_device.setAdapter(deviceAdapter);
        list_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the ListView, which shows deviceAdapter, so it indexes
                // devices only while the two lists stay in step.
                connect(devices.get(position));
            }
        });
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        receiver = new BluetoothListenerReceiver();
        receiver.setOnBlueToothStateListener(new BluetoothListenerReceiver.OnBlueToothStateListener() {
            @Override
            public void onStateOff() {
                // Every connection is dropped and both lists are emptied, because the rows no
                // longer name devices that can be reached.
                BleManager.getInstance().disconnectAllDevice();
                devices.clear();
                deviceAdapter.clear();
            }
        });
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Android gives no scan results without the location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void startScan() {
        // Both lists are cleared before scanning, so a new scan starts empty and row positions
        // stay equal to list indexes.
        devices.clear();
        deviceAdapter.clear();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // false means the scan never started, for example with Bluetooth off. The list
                // stays empty, as it was just cleared.
                if (!success) {
                    Toast.makeText(MainActivity.this, "Bluetooth is off", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // The device and its row are added in the same step so their positions match. A
                // row reads name, newline, MAC, for example "Purifier 2\nAA:BB:CC:DD:EE:02".
                devices.add(bleDevice);
                deviceAdapter.add(bleDevice.getName() + "\n" + bleDevice.getMac());
            }
        });
    }

    private void connect(BleDevice bleDevice) {
        // The scan is stopped first, so no rows are added or shifted while the connection is made.
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice) {
                Intent intent = new Intent(MainActivity.this, OperationActivity.class);
                // The device travels as an Intent extra, so BleDevice has to be Parcelable.
                intent.putExtra(OperationActivity.KEY_DATA, bleDevice);
                startActivity(intent);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Toast.makeText(MainActivity.this, "Connection failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisConnected(BleDevice bleDevice) {
                // Closes this device's control screen and no other.
                ObserverManager.getInstance().notifyObserver(bleDevice);
            }
        });
    }
}
