/*
 * Drives the whole app through Robolectric. A fresh MainActivity is built for each test, and two
 * purifiers are played by shadowed BluetoothDevices and GATTs. Each test scans, taps, connects and
 * then reads OperationActivity's views. Purifier feeds frames by calling the GATT callback
 * directly, and reads the purifier's commands back from the shadow's latest written bytes. idle()
 * must follow anything that posts to the main looper, such as connection results or broadcasts,
 * before a test asserts. close() disconnects every device after each test, because BleManager is a
 * singleton and would otherwise carry connections into the next test.
 */
package com.example.administrator.android_car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The app's jobs, from its start; Robolectric's Bluetooth shadows play the radio and two purifiers. */
@RunWith(RobolectricTestRunner.class)
public class AirPurifierAppTest {

    /**
     * Expected text colours on OperationActivity: GREY for an unselected control, ACTIVE for a
     * selected one, and DISABLED for controls while the purifier is off.
     */
    private static final int GREY = Color.parseColor("#8c8c8c");
    private static final int ACTIVE = Color.parseColor("#27ccf2");
    private static final int DISABLED = Color.parseColor("#afafaf");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These fields initialise in order. The Purifier constructors enable the adapter before main
     * is built, so every test starts with Bluetooth on.
     */
    private final Purifier first = new Purifier("AA:BB:CC:DD:EE:01", "Purifier 1");
    private final Purifier second = new Purifier("AA:BB:CC:DD:EE:02", "Purifier 2");
    /**
     * Built and resumed again for every test, because JUnit makes a new instance for each test
     * method.
     */
    private final MainActivity main = Robolectric.setupActivity(MainActivity.class);
    private OperationActivity screen;

    @After
    public void close() {
        // Without this, connections would outlive the test. BleManager.connect would then report a
        // device from an earlier test as already connected, and no new GATT would be made.
        BleManager.getInstance().disconnectAllDevice();
    }

    @SuppressWarnings("unchecked")
    private ArrayAdapter<String> rows() {
        return (ArrayAdapter<String>) ((ListView) main.findViewById(R.id.list_device)).getAdapter();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where BleManager posts connection
        // results and where broadcasts are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private int color(int id) {
        return ((TextView) screen.findViewById(id)).getCurrentTextColor();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int lifeShow() {
        return screen.findViewById(R.id.life_show).getVisibility();
    }

    private int ring() {
        // Names the ring by the drawable resource it was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(screen.findViewById(R.id.pm_ring).getBackground()).getCreatedFromResId();
    }

    private int tap(int id) {
        // This first call clears whatever was written earlier. The second call then returns only
        // the command this click wrote, or -1 if the click wrote none. It always reads first's
        // GATT.
        first.lastCommand();
        screen.findViewById(id).performClick();
        return first.lastCommand();
    }

    @Test
    public void startIsTheLauncherAndRegistersTheReceiverAndAsksForLocation() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void scanListsEachDeviceOnceAndNothingWithBluetoothOff() {
        // first advertises twice but must give only one row, because the scan reports each address
        // once.
        first.advertise();
        second.advertise();
        first.advertise();
        main.findViewById(R.id.btn_scan).performClick();
        assertEquals(2, rows().getCount());
        assertTrue(rows().getPosition("Purifier 2\nAA:BB:CC:DD:EE:02") >= 0);

        // With the adapter disabled the scan cannot start: the toast appears, and the list,
        // already cleared for the new scan, stays empty.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.findViewById(R.id.btn_scan).performClick();
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());
    }

    @Test
    public void tapOpensTheDevicesScreenAndAFailedConnectionOpensNothing() {
        screen = first.open();
        assertFalse(screen.isFinishing());

        // Kept so the test can show that the failed connection started no new activity.
        Intent latest = shadowOf(main).peekNextStartedActivity();
        second.tap();
        // A disconnect that comes before services were discovered counts as a failed connection,
        // not a drop, so MainActivity shows a toast instead of opening a screen.
        shadowOf(second.gatt).getGattCallback().onConnectionStateChange(second.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertSame(latest, shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void bluetoothOffDisconnectsEveryDeviceAndClosesTheirScreens() {
        OperationActivity one = first.open();
        OperationActivity two = second.open();
        // The first broadcast has no EXTRA_STATE and must show no toast. The same Intent is then
        // sent again with STATE_ON and with STATE_OFF.
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        broadcast(stateChanged);
        assertNull(ShadowToast.getLatestToast());
        broadcast(stateChanged.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("Bluetooth on", ShadowToast.getTextOfLatestToast());

        broadcast(stateChanged.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("Bluetooth off", ShadowToast.getTextOfLatestToast());
        // Turning Bluetooth off disconnects both devices, and each drop closes its own screen
        // through ObserverManager.
        assertTrue(one.isFinishing());
        assertTrue(two.isFinishing());
        assertEquals(0, rows().getCount());
    }

    @Test
    public void aDropClosesOnlyItsOwnScreen() {
        OperationActivity one = first.open();
        OperationActivity two = second.open();
        // Only first's GATT reports the drop, so only the screen holding first may finish.
        shadowOf(first.gatt).notifyDisconnection(first.device.getAddress());
        idle();
        assertTrue(one.isFinishing());
        assertFalse(two.isFinishing());
    }

    @Test
    public void openingEnablesNotificationsThenAsksForTheState() {
        screen = first.open();
        // The first command written once notifications are on is 0xE0.
        assertEquals(0xE0, first.lastCommand());
        // Started without an Intent, OperationActivity has no device and finishes at once.
        assertTrue(Robolectric.buildActivity(OperationActivity.class).setup().get().isFinishing());
    }

    @Test
    public void reportsSetTheControls() {
        screen = first.open();
        // Command 1 carries power, and 1 selects the power control.
        first.report(1, 1);
        assertEquals(ACTIVE, color(R.id.openoff));
        // Command 2 carries the level: 2 selects level2 and greys level1.
        first.report(2, 2);
        assertEquals(ACTIVE, color(R.id.level2));
        assertEquals(GREY, color(R.id.level1));
        // Under command 2, data 0 selects auto and 0xFC deselects it.
        first.report(2, 0);
        assertEquals(ACTIVE, color(R.id.auto));
        first.report(2, 0xFC);
        assertEquals(GREY, color(R.id.auto));
        first.report(3, 1);
        assertEquals(ACTIVE, color(R.id.anion));
        // Command 7 with 1 shows life_show.
        first.report(7, 1);
        assertEquals(View.VISIBLE, lifeShow());
        first.report(5, 45);

        // Power off greys the power control, disables the others, hides life_show, and resets
        // humidity to "--" even though 45 was just reported.
        first.report(1, 0);
        assertEquals(GREY, color(R.id.openoff));
        assertEquals(DISABLED, color(R.id.anion));
        assertEquals(DISABLED, color(R.id.level2));
        assertEquals(View.INVISIBLE, lifeShow());
        assertEquals("--", text(R.id.humidityValue));
    }

    @Test
    public void reportsShowTheReadings() {
        screen = first.open();
        // Command 5 is humidity, shown as the decimal value of its byte.
        first.report(5, 45);
        assertEquals("45", text(R.id.humidityValue));
        first.report(6, 23);
        // Command 8 with 5 leaves the 23 shown. With 0xF6, which is -10 as a signed byte, the
        // temperature shows -10.
        first.report(8, 5);
        assertEquals("23", text(R.id.temperatureValue));
        first.report(8, 0xF6);
        assertEquals("-10", text(R.id.temperatureValue));

        // Command 4 is PM. 35 gives ring1, 36 gives ring2 and 200 (0xC8) gives ring3, so ring1
        // covers values up to 35.
        first.report(4, 35);
        assertEquals(R.drawable.ring1, ring());
        first.report(4, 36);
        assertEquals(R.drawable.ring2, ring());
        first.report(4, 0xC8);
        assertEquals("200", text(R.id.pmValue));
        assertEquals(R.drawable.ring3, ring());
        // Two data bytes form one big-endian value: 0x01, 0x2C is 256 + 44 = 300.
        first.report(4, 0x01, 0x2C);
        assertEquals("300", text(R.id.pmValue));
    }

    @Test
    public void badFramesChangeNothing() {
        screen = first.open();
        // Each of the first four frames breaks one rule. The first has no length byte, so 0x2D
        // (45) is read as a length far past the frame's end. The next three have head 0xEE, tail
        // 0xFF, and checksum 40 instead of 41. None of them may change humidity.
        first.send(0xEF, 5, 0x2D, 0x28, 0xFE);
        first.send(0xEE, 5, 1, 45, 41, 0xFE);
        first.send(0xEF, 5, 1, 45, 41, 0xFF);
        first.send(0xEF, 5, 1, 45, 40, 0xFE);
        assertEquals("--", text(R.id.humidityValue));
        first.send(0xEF, 5, 1, 45, 41, 0xFE);
        assertEquals("45", text(R.id.humidityValue));
    }

    @Test
    public void tapsSendTheCommandOfTheControlsState() {
        screen = first.open();
        // While the purifier is off, the power control sends 0xEE and the other controls send
        // nothing.
        assertEquals(0xEE, tap(R.id.openoff));
        assertEquals(-1, tap(R.id.auto));
        assertEquals(-1, tap(R.id.level1));

        first.report(1, 1);
        // Once the purifier is on, each control sends its own command: power 0xCD, auto 0xFA,
        // anion 0x0F, and level1 to level3 0xF1 to 0xF3.
        assertEquals(0xCD, tap(R.id.openoff));
        assertEquals(0xFA, tap(R.id.auto));
        assertEquals(0x0F, tap(R.id.anion));
        assertEquals(0xF1, tap(R.id.level1));
        assertEquals(0xF2, tap(R.id.level2));
        assertEquals(0xF3, tap(R.id.level3));

        first.report(2, 3);
        first.report(2, 0);
        first.report(3, 1);
        // With auto selected, a level tap sends nothing. Tapping auto or anion again sends 0xFC
        // and 0xCF.
        assertEquals(-1, tap(R.id.level3));
        assertEquals(0xFC, tap(R.id.auto));
        assertEquals(0xCF, tap(R.id.anion));

        first.report(7, 1);
        // Both the reset control and its text send 0xCC and hide life_show straight away, without
        // waiting for a report.
        assertEquals(0xCC, tap(R.id.reset));
        assertEquals(View.INVISIBLE, lifeShow());
        first.report(7, 1);
        assertEquals(0xCC, tap(R.id.rest_tex));
        assertEquals(View.INVISIBLE, lifeShow());
    }

    @Test
    public void returnButtonCloses() {
        screen = first.open();
        screen.findViewById(R.id.return_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Puts a 16-bit id into the Bluetooth base UUID. For example, fff1 gives
     * 0000fff1-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** One purifier: service fff0 with fff1 (notify) and fff2 (write). */
    private class Purifier {

        final BluetoothDevice device;
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGatt gatt;

        Purifier(String mac, String name) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            shadowOf(device).setName(name);
            // The 2902 client configuration descriptor is what BleManager writes to turn
            // notifications on. Without it, notify fails.
            notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        }

        void advertise() {
            // Queues a result on the shadow scanner, which the next startScan reports.
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, 0, System.nanoTime()));
        }

        /** Is found by a new scan and tapped. */
        void tap() {
            advertise();
            main.findViewById(R.id.btn_scan).performClick();
            ((ListView) main.findViewById(R.id.list_device)).performItemClick(null, rows().getPosition(device.getName() + "\n" + device.getAddress()), 0);
            // get(0) is the GATT from this device's first connectGatt, so each device is expected
            // to connect only once per test.
            gatt = shadowOf(device).getBluetoothGatts().get(0);
        }

        /** Is tapped, accepts, serves fff0, and opens the screen that the start asks for. */
        OperationActivity open() {
            tap();
            BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(notify);
            service.addCharacteristic(write);
            // The service and the notification permission are set before the connection event,
            // because BleManager starts service discovery as soon as it sees the connection.
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).notifyConnection(device.getAddress());
            idle();
            // Builds the screen from the Intent that MainActivity started, which carries the
            // BleDevice.
            return Robolectric.buildActivity(OperationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        }

        void send(int... bytes) {
            byte[] data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // The cast keeps the low 8 bits, so 0xFE becomes the byte -2.
                data[i] = (byte) bytes[i];
            }
            notify.setValue(data);
            // Calls BleManager's GATT callback straight away, as a notification from the purifier
            // would.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }

        /** Sends a valid frame: EF cmd len data.. xor FE. */
        void report(int cmd, int... data) {
            // A frame is head, cmd, len, data, checksum, tail, so it is five bytes longer than the
            // data. For example, report(5, 45) gives EF 05 01 2D 29 FE, where 0x29 = 5 ^ 1 ^ 45 =
            // 41.
            int[] frame = new int[data.length + 5];
            frame[0] = 0xEF;
            frame[1] = cmd;
            frame[2] = data.length;
            System.arraycopy(data, 0, frame, 3, data.length);
            // The checksum XORs cmd, len and the data, but not the head. Its slot starts at 0 from
            // array initialisation.
            for (int i = 1; i < data.length + 3; i++) {
                frame[data.length + 3] ^= frame[i];
            }
            frame[data.length + 4] = 0xFE;
            send(frame);
        }

        /** The command written since the last call, or -1. */
        int lastCommand() {
            byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
            // Writing a zero byte marks the log as read, so the next call returns -1 unless a new
            // command was written. A command byte of 0 therefore also reads as -1.
            write.setValue(new byte[]{0});
            gatt.writeCharacteristic(write);
            // & 0xff turns the signed byte back into 0 to 255, so 0xEE compares as 238.
            return sent == null || sent[0] == 0 ? -1 : sent[0] & 0xff;
        }
    }
}
