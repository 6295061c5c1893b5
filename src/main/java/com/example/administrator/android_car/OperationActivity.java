/*
 * Drives the control screen for one BLE device, which arrives in the launching intent under
 * KEY_DATA. Notifications are subscribed on the notify characteristic, and single-byte commands
 * are written to the write characteristic. Once the subscription succeeds, a getdata request is
 * written. Each notification frame is then validated and dispatched by checkData on the UI thread,
 * which recolours buttons and fills the PM, temperature and humidity readouts. Click handlers read
 * their button's current text colour to choose a command, so the colours set by the display
 * methods decide what each button does. The activity registers with ObserverManager so it closes
 * when this device disconnects, and it unregisters in onDestroy.
 */
package com.example.administrator.android_car;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.example.administrator.android_car.comm.Observer;
import com.example.administrator.android_car.comm.ObserverManager;
import com.roughike.bottombar.BottomBar;

/**
 * Control screen for one BLE device. Each button's text colour is its state: #8c8c8c means
 * available but off, #27ccf2 means active, and #afafaf means disabled while the device is off.
 * Clicks only send commands; colours change only when the device reports back through checkData.
 */
public class OperationActivity extends AppCompatActivity implements Observer {

    private static final String TAG = OperationActivity.class.getSimpleName();

    public static final String KEY_DATA = "key_data";
    private static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final String UUID_NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";  //notify
    private TextView receive_data;
    private BottomBar bottomBar;
    private Button openNotify, return_button;
    private Button reset;
    private FrameLayout pm_ring;
    private TextView openoff, auto, anion, level1, level2, level3, reset_tex;
    private LinearLayout life_show;
    private int isSend = 0;
    private TextView pmValue, temperatureValue, humidityValue;
    /**
     * Scratch value shared by every click handler; each overwrites it with its own button's colour
     * before testing it.
     */
    private int color;

    private TextView device_mac;
    private TextView device_name;

    /**
     * Each command is a one-byte array passed unchanged to writeData.
     */
    byte[] keyPowerOn = new byte[]{(byte) 0xEE};
    byte[] keyPowerOff = new byte[]{(byte) 0xCD};
    byte[] keyAutoOn = new byte[]{(byte) 0xfa};//auto
    byte[] keyAutoOff = new byte[]{(byte) 0xfc};//not auto
    byte[] keyLevel1 = new byte[]{(byte) 0xf1};
    byte[] keyLevel2 = new byte[]{(byte) 0xf2};
    byte[] keyLevel3 = new byte[]{(byte) 0xf3};
    byte[] keyAnionOn = new byte[]{(byte) 0x0f};//anion on
    byte[] keyAnionOff = new byte[]{(byte) 0xcf};//anion off
    byte[] keyReset = new byte[]{(byte) 0xcc};//reset
    byte[] getdata = new byte[]{(byte) 0xe0};
    private BleDevice bleDevice;
    /**
     * Last single-byte payload parsed by checkData, read by the dispatch cases.
     */
    byte receiveResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_main);
        initData();
        // Registering lets disConnected close this screen; onDestroy removes the registration
        // again.
        ObserverManager.getInstance().addObserver(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the characteristic callbacks held for this device, so its notifications stop
        // reaching this activity after it is destroyed.
        BleManager.getInstance().clearCharacterCallback(bleDevice);
        ObserverManager.getInstance().deleteObserver(this);
    }

    @Override
    public void disConnected(BleDevice bleDevice) {
        // Compares by device key, so only a disconnect of the device shown here closes the screen;
        // if either side is null, the screen stays open.
        if (bleDevice != null && this.bleDevice != null && bleDevice.getKey().equals(this.bleDevice.getKey())) {
            finish();
        }
    }

    private void initData() {
        bleDevice = getIntent().getParcelableExtra(KEY_DATA);
        if (bleDevice == null)
            finish();
        // The subscription starts before the views are looked up, and its success handler
        // immediately requests the current state with getdata.
        startNotify(UUID_SERVICE, UUID_NOTIFY);
        pm_ring = findViewById(R.id.pm_ring);

        return_button = findViewById(R.id.return_button);
        return_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        level1 = findViewById(R.id.level1);
        level1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A level is sent only while its button is grey (#8c8c8c). The active level is
                // #27ccf2, and after an off report all levels are #afafaf, so those clicks do
                // nothing. Colours compare as full ARGB ints, and parseColor of a six-digit string
                // is opaque.
                color = level1.getCurrentTextColor();
                if (color == Color.parseColor("#8c8c8c")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyLevel1);
                }
            }
        });
        level2 = findViewById(R.id.level2);
        level2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = level2.getCurrentTextColor();
                if (color == Color.parseColor("#8c8c8c")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyLevel2);
                }
            }
        });
        level3 = findViewById(R.id.level3);
        level3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = level3.getCurrentTextColor();
                if (color == Color.parseColor("#8c8c8c")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyLevel3);
                }
            }
        });
        reset = findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, reset hides the life indicator at once instead of
                // waiting for a type-7 report.
                writeData(UUID_SERVICE, UUID_WRITE, keyReset);
                life_show.setVisibility(View.INVISIBLE);
            }
        });

        reset_tex = findViewById(R.id.rest_tex);
        reset_tex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same action as the reset button, so either view triggers it.
                writeData(UUID_SERVICE, UUID_WRITE, keyReset);
                life_show.setVisibility(View.INVISIBLE);
            }
        });
        life_show = findViewById(R.id.life_show);

        openoff = findViewById(R.id.openoff);
        openoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = openoff.getCurrentTextColor();
                // When the device is on, this button is #27ccf2 and sends keyPowerOff. After an off
                // report it is grey and sends keyPowerOn.
                if (color == Color.parseColor("#8c8c8c")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyPowerOn);
                } else {
                    writeData(UUID_SERVICE, UUID_WRITE, keyPowerOff);
                }
            }
        });


        auto = findViewById(R.id.auto);
        auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = auto.getCurrentTextColor();
                // Toggles by colour: grey sends keyAutoOn, blue sends keyAutoOff, and the disabled
                // #afafaf sends nothing. The device's reply reaches windShow, which greys auto
                // again on -4.
                if (color == Color.parseColor("#8c8c8c")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyAutoOn);
                }
                if (color == Color.parseColor("#27ccf2")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyAutoOff);
                }
            }
        });
        anion = findViewById(R.id.anion);
        anion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = anion.getCurrentTextColor();
                // Same toggle rule as auto; anionShow later applies the reported 0 or 1.
                if (color == Color.parseColor("#8c8c8c")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyAnionOn);
                }
                if (color == Color.parseColor("#27ccf2")) {
                    writeData(UUID_SERVICE, UUID_WRITE, keyAnionOff);
                }
            }
        });
        // Button labels are drawn with the icon font loaded from the assets folder.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
        openoff.setTypeface(iconfont);
        auto.setTypeface(iconfont);
        anion.setTypeface(iconfont);
        level1.setTypeface(iconfont);
        level2.setTypeface(iconfont);
        level3.setTypeface(iconfont);

        pmValue = findViewById(R.id.pmValue);
        temperatureValue = findViewById(R.id.temperatureValue);
        humidityValue = findViewById(R.id.humidityValue);


    }

    // Frame: 0xEF, command, ..., XOR checksum, 0xFE
    private void checkData(byte[] receiveData) {
        int headOk, tailOk, checksum;
        // Frames under six bytes are dropped before any index is read, so bytes 1 to 4 always
        // exist for the reads below.
        if (receiveData.length < 6) {
            return;
        }
        // Masking with 0xff compares the unsigned value; a raw Java byte holding 0xEF is negative
        // and would never equal 0xef.
        if (((0xff & receiveData[0]) == 0xef)) {
            headOk = 1;
        } else
            headOk = 0;
        if (((0xff & receiveData[receiveData.length - 1]) == 0xfe)) {
            tailOk = 1;
        } else
            tailOk = 0;
        if (((tailOk & headOk)) != 0) {
            // The checksum XORs every byte from index 1 up to the one before the checksum.
            // Example: EF 01 01 01 01 FE gives 01^01^01 = 01, which matches byte 4, so command 1
            // with payload 1 reaches onoffShow. Both sides are sign-extended bytes, so the int
            // comparison still matches byte for byte.
            checksum = receiveData[1];
            for (int i = 2; i < receiveData.length - 2; i++) {
                checksum ^= receiveData[i];
            }
            if (checksum == receiveData[receiveData.length - 2]) {
                // A value of 1 in byte 2 puts a one-byte payload in byte 3. With any other value,
                // receiveResult keeps the previous frame's payload, and the cases below use that.
                if (receiveData[2] == 1)
                    receiveResult = receiveData[3];
                switch (receiveData[1]) {
                    case 1: {
                        onoffShow(receiveResult);
                    }
                    break;
                    case 2: {
                        windShow(receiveResult);
                    }
                    break;
                    case 3: {
                        anionShow(receiveResult);
                    }
                    break;

                    case 4: {
                        if (receiveData[2] == 1) {
                            receiveResult = receiveData[3];
                            // Masking keeps one-byte readings from 128 to 255 positive.
                            pmShow(receiveResult & 0xff);
                        }
                        if (receiveData[2] == 2) {
                            // Two-byte PM readings are big-endian and unsigned: bytes 01 2C give
                            // 256 + 44 = 300.
                            pmShow(((receiveData[3] & 0xff) << 8) + (receiveData[4] & 0xff));
                        }
                    }
                    break;
                    case 5: {

                        // Humidity and temperature print the signed byte, so a payload above 0x7F
                        // shows as a negative number.
                        humidityValue.setText(Integer.toString(receiveResult));
                    }
                    break;
                    case 6: {
                        temperatureValue.setText(Integer.toString(receiveResult));

                    }
                    break;
                    case 7: {
                        lifeShow(receiveResult);
                    }
                    break;
                    case 8: {
                        // Command 8 writes the temperature only when the payload is negative;
                        // other values leave the readout unchanged.
                        if (receiveResult < 0) {
                            temperatureValue.setText(Integer.toString(receiveResult));
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Report 0 greys power and sets every other button to #afafaf, which none of their click
     * handlers act on. It also clears the readouts and hides the life indicator. Report 1 turns
     * power blue and makes the others grey, leaving the readouts until new frames arrive.
     */
    private void onoffShow(byte receiveResult) {
        switch (receiveResult) {
            case 0: {
                openoff.setTextColor(Color.parseColor("#8c8c8c"));
                auto.setTextColor(Color.parseColor("#afafaf"));
                anion.setTextColor(Color.parseColor("#afafaf"));
                level1.setTextColor(Color.parseColor("#afafaf"));
                level2.setTextColor(Color.parseColor("#afafaf"));
                level3.setTextColor(Color.parseColor("#afafaf"));
                pmValue.setText("--");
                temperatureValue.setText("--");
                humidityValue.setText("--");
                life_show.setVisibility(View.INVISIBLE);
            }
            break;
            case 1: {
                openoff.setTextColor(Color.parseColor("#27ccf2"));
                auto.setTextColor(Color.parseColor("#8c8c8c"));
                anion.setTextColor(Color.parseColor("#8c8c8c"));
                level1.setTextColor(Color.parseColor("#8c8c8c"));
                level2.setTextColor(Color.parseColor("#8c8c8c"));
                level3.setTextColor(Color.parseColor("#8c8c8c"));

            }
            break;
            default:
                break;
        }
    }

    /**
     * 0xfc, the keyAutoOff byte, reads as -4 in a signed Java byte, so this case matches an
     * auto-off report. Levels 1 to 3 light one button and grey the other two; auto on (0) leaves
     * the level colours unchanged.
     */
    private void windShow(byte receiveResult) {
        switch (receiveResult) {
            case -4: {
                auto.setTextColor(Color.parseColor("#8c8c8c"));
            }
            break;
            case 0:
                auto.setTextColor(Color.parseColor("#27ccf2"));
                break;
            case 1:
                level1.setTextColor(Color.parseColor("#27ccf2"));
                level2.setTextColor(Color.parseColor("#8c8c8c"));
                level3.setTextColor(Color.parseColor("#8c8c8c"));
                break;
            case 2:
                level2.setTextColor(Color.parseColor("#27ccf2"));
                level1.setTextColor(Color.parseColor("#8c8c8c"));
                level3.setTextColor(Color.parseColor("#8c8c8c"));
                break;
            case 3:
                level3.setTextColor(Color.parseColor("#27ccf2"));
                level1.setTextColor(Color.parseColor("#8c8c8c"));
                level2.setTextColor(Color.parseColor("#8c8c8c"));
                break;

            default:
                break;
        }
    }

    private void anionShow(byte receiveResult) {
        switch (receiveResult) {
            case 0:
                anion.setTextColor(Color.parseColor("#8c8c8c"));
                break;
            case 1:
                anion.setTextColor(Color.parseColor("#27ccf2"));
                break;
            default:
                break;
        }
    }

    private void pmShow(int pm) {
        pmValue.setText(Integer.toString(pm));

        // PM bands: 35 or less selects ring1, 36 to 74 selects ring2, and 75 or more selects
        // ring3; for example, 300 selects ring3.
        if (pm <= 35)
            pm_ring.setBackgroundResource(R.drawable.ring1);
        else if (pm > 35 && pm < 75)
            pm_ring.setBackgroundResource(R.drawable.ring2);
        else
            pm_ring.setBackgroundResource(R.drawable.ring3);

    }

    /**
     * Report 1 shows the life indicator and 0 hides it; other values leave it as it is.
     */
    private void lifeShow(byte receiveResult) {
        switch (receiveResult) {
            case 0:
                life_show.setVisibility(View.INVISIBLE);
                break;
            case 1:
                life_show.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void startNotify(final String uuid_service, final String uuid_characteristic_notify) {
        BleManager.getInstance().notify(
                bleDevice,
                uuid_service,
                uuid_characteristic_notify,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // A successful subscription triggers the getdata request, so the screen
                        // fills from the device's answers rather than from layout defaults.
                        OperationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                writeData(UUID_SERVICE, UUID_WRITE, getdata);
                            }
                        });
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(final byte[] data) {
                        // Notifications arrive off the UI thread. checkData updates views, so it
                        // must run on the UI thread.
                        OperationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkData(data);
                            }
                        });
                    }
                });
    }

    private boolean stopNotify(String uuid_service, String uuid_characteristic_notify) {
        return BleManager.getInstance().stopNotify(bleDevice, uuid_service, uuid_characteristic_notify);
    }

    /**
     * Sends writeValue to the given characteristic of bleDevice. Write success and failure are not
     * reflected in the UI; state changes appear only through notifications handled by checkData.
     */
    public void writeData(String uuid_service, String uuid_characteristic_write, byte[] writeValue) {
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_characteristic_write,
                writeValue,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        OperationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        OperationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                    }
                });
    }
}
