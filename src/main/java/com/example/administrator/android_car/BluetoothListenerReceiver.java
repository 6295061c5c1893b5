/*
 * Reacts to system Bluetooth adapter broadcasts. On ACTION_STATE_CHANGED it reads EXTRA_STATE and
 * shows a short toast for on or off; for off it first calls the registered
 * OnBlueToothStateListener.
 */
package com.example.administrator.android_car;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BluetoothListenerReceiver extends BroadcastReceiver {

    public OnBlueToothStateListener onBlueToothStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing EXTRA_STATE defaults to 0, which matches neither STATE_ON nor
                // STATE_OFF, so such an intent does nothing.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        Toast.makeText(context, "Bluetooth on", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // The listener must be set through setOnBlueToothStateListener before an
                        // off broadcast can arrive, because it is called here without a check.
                        onBlueToothStateListener.onStateOff();
                        Toast.makeText(context, "Bluetooth off", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public interface OnBlueToothStateListener {
        void onStateOff();
    }

    public void setOnBlueToothStateListener(OnBlueToothStateListener listener) {
        this.onBlueToothStateListener = listener;
    }
}
