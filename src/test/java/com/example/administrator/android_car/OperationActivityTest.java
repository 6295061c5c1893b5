package com.example.administrator.android_car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperationActivityTest {

    private static final int GREY = Color.parseColor("#8c8c8c");
    private static final int ACTIVE = Color.parseColor("#27ccf2");
    private static final int DISABLED = Color.parseColor("#afafaf");

    private final Purifier purifier = new Purifier("AA:BB:CC:DD:EE:01", "Purifier");
    private OperationActivity activity;

    @Before
    public void open() {
        BleDevice bleDevice = new BleDevice(purifier.device);
        BleManager.getInstance().init(RuntimeEnvironment.getApplication());
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice) {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onDisConnected(BleDevice bleDevice) {
            }
        });
        purifier.accept();
        Intent intent = new Intent().putExtra(OperationActivity.KEY_DATA, bleDevice);
        activity = Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
    }

    @After
    public void close() {
        BleManager.getInstance().disconnectAllDevice();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int lifeShow() {
        return activity.findViewById(R.id.life_show).getVisibility();
    }

    private int ring() {
        return shadowOf(activity.findViewById(R.id.pm_ring).getBackground()).getCreatedFromResId();
    }

    private int tap(int id) {
        purifier.lastCommand();
        activity.findViewById(id).performClick();
        return purifier.lastCommand();
    }

    @Test
    public void openingEnablesNotificationsThenAsksForTheState() {
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, purifier.notify.getDescriptors().get(0).getValue());
        assertEquals(0xE0, purifier.lastCommand());
        assertTrue(Robolectric.buildActivity(OperationActivity.class).setup().get().isFinishing());
    }

    @Test
    public void reportsSetTheControls() {
        purifier.report(1, 1);
        assertEquals(ACTIVE, color(R.id.openoff));
        assertEquals(GREY, color(R.id.auto));
        purifier.report(2, 2);
        assertEquals(ACTIVE, color(R.id.level2));
        assertEquals(GREY, color(R.id.level1));
        purifier.report(2, 0);
        assertEquals(ACTIVE, color(R.id.auto));
        purifier.report(2, 0xFC);
        assertEquals(GREY, color(R.id.auto));
        purifier.report(3, 1);
        assertEquals(ACTIVE, color(R.id.anion));
        purifier.report(7, 1);
        assertEquals(View.VISIBLE, lifeShow());
        purifier.report(5, 45);

        purifier.report(1, 0);
        assertEquals(GREY, color(R.id.openoff));
        assertEquals(DISABLED, color(R.id.anion));
        assertEquals(DISABLED, color(R.id.level2));
        assertEquals(View.INVISIBLE, lifeShow());
        assertEquals("--", text(R.id.humidityValue));
    }

    @Test
    public void reportsShowTheReadings() {
        purifier.report(5, 45);
        assertEquals("45", text(R.id.humidityValue));
        purifier.report(6, 23);
        purifier.report(8, 5);
        assertEquals("23", text(R.id.temperatureValue));
        purifier.report(8, 0xF6);
        assertEquals("-10", text(R.id.temperatureValue));

        purifier.report(4, 35);
        assertEquals(R.drawable.ring1, ring());
        purifier.report(4, 36);
        assertEquals(R.drawable.ring2, ring());
        purifier.report(4, 74);
        assertEquals(R.drawable.ring2, ring());
        purifier.report(4, 0xC8);
        assertEquals("200", text(R.id.pmValue));
        assertEquals(R.drawable.ring3, ring());
        purifier.report(4, 0x01, 0x2C);
        assertEquals("300", text(R.id.pmValue));
    }

    @Test
    public void badFramesChangeNothing() {
        purifier.send(0xEF, 5, 0x2D, 0x28, 0xFE);
        purifier.send(0xEE, 5, 1, 45, 41, 0xFE);
        purifier.send(0xEF, 5, 1, 45, 41, 0xFF);
        purifier.send(0xEF, 5, 1, 45, 40, 0xFE);
        assertEquals("--", text(R.id.humidityValue));
        purifier.send(0xEF, 5, 1, 45, 41, 0xFE);
        assertEquals("45", text(R.id.humidityValue));
    }

    @Test
    public void tapsSendTheCommandOfTheControlsState() {
        assertEquals(0xEE, tap(R.id.openoff));
        assertEquals(-1, tap(R.id.auto));
        assertEquals(-1, tap(R.id.level1));

        purifier.report(1, 1);
        assertEquals(0xCD, tap(R.id.openoff));
        assertEquals(0xFA, tap(R.id.auto));
        assertEquals(0x0F, tap(R.id.anion));
        assertEquals(0xF1, tap(R.id.level1));
        assertEquals(0xF2, tap(R.id.level2));
        assertEquals(0xF3, tap(R.id.level3));

        purifier.report(2, 3);
        purifier.report(2, 0);
        purifier.report(3, 1);
        assertEquals(-1, tap(R.id.level3));
        assertEquals(0xFC, tap(R.id.auto));
        assertEquals(0xCF, tap(R.id.anion));

        purifier.report(7, 1);
        assertEquals(0xCC, tap(R.id.reset));
        assertEquals(View.INVISIBLE, lifeShow());
        purifier.report(7, 1);
        assertEquals(0xCC, tap(R.id.rest_tex));
        assertEquals(View.INVISIBLE, lifeShow());
    }

    @Test
    public void returnButtonCloses() {
        activity.findViewById(R.id.return_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
