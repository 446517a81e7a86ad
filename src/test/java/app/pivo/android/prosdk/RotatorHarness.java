/*
 * Builds a Robolectric environment for every test: permissions granted, location on, Bluetooth
 * adapter enabled. It then inits the SDK and records every event the bus publishes on channels 0
 * to 6. Helpers pump the paused main looper until a condition holds. Connecting runs
 * scanForRotator, then startConnection, then waits for either a connection or a failure. tearDown
 * drops the bus subscriptions, brakes the controller and stops the rotator's radio thread.
 */
package app.pivo.android.prosdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;

import app.pivo.android.prosdk.drive.Navigator;
import app.pivo.android.prosdk.drive.PivoBleController;
import app.pivo.android.prosdk.drive.PivoUuids;
import app.pivo.android.prosdk.events.PivoEvent;
import app.pivo.android.prosdk.events.PivoEventBus;
import app.pivo.android.prosdk.stubs.SimulatedRotator;

import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Sets up the SDK as init does and a stand-in rotator, and connects to it just behind the licence
 * check, as connectTo does after it.
 */
public abstract class RotatorHarness {

    /**
     * The simulated rotator advertises at this address, startConnection connects to it, and the
     * MAC address test expects its bytes back.
     */
    static final String MAC = "C0:FF:EE:00:00:01";

    Application app;
    BluetoothAdapter adapter;
    PivoProSdk sdk;
    PivoBleController controller;
    SimulatedRotator rotator;
    /** Every event published, with its channel. */
    final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Kept so tearDown can unsubscribe them; the bus is reached through static calls, so
     * subscriptions left behind would keep filling a finished test's list.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    @Before
    public void setUpSdk() {
        app = RuntimeEnvironment.getApplication();
        // Android lets BLE scanning and connecting work only with these permissions granted,
        // location on and the adapter enabled, so all of them are set before init.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Clears the static Navigator before init, so the driver read below comes from this test's
        // setup and not from an earlier test.
        Navigator.instance = null;
        PivoProSdk.init(app);
        sdk = PivoProSdk.getInstance();
        controller = (PivoBleController) Navigator.getInstance().driver;
        // One subscriber per channel, each tagging its events with the channel number. The tests
        // read channel 0 for ConnectionComplete, 1 for ConnectionFailure, 2 for Scanning, 3 for
        // remote buttons, 4 for NameChanged, 5 for BatteryChanged and 6 for MacAddress.
        for (int channel = 0; channel <= 6; channel++) {
            int c = channel;
            subscriptions.add(PivoEventBus.subscribe(c, e -> events.add(new Object[] {c, e})));
        }
    }

    @After
    public void tearDownSdk() {
        subscriptions.forEach(Subscription::unsubscribe);
        // The rotator is closed after the brake so its radio thread stops delivering notifications
        // once the test is over.
        controller.brake();
        if (rotator != null) {
            rotator.close();
        }
    }

    /** Pumps the paused main looper, moving its clock by step, until cond holds. */
    void idleUntil(String what, Duration step, BooleanSupplier cond) {
        // The limit is ten seconds of wall-clock time, not looper time, so a condition that never
        // holds fails with the name of what was awaited instead of hanging.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            // idleFor runs every main-looper task due within step and moves the clock by that
            // amount; with Duration.ZERO only tasks already due run.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                // The short sleep gives other threads, such as the rotator's radio executor and
                // the tracking threads, time to post work before the next pass.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idleUntil(String what, BooleanSupplier cond) {
        // With a zero step the looper clock never moves, so delayed tasks such as timers stay
        // pending.
        idleUntil(what, Duration.ZERO, cond);
    }

    <T extends PivoEvent> T event(int channel, Class<T> type) {
        // Returns the earliest matching event in publish order, or null if none; a test that needs
        // a later event of the same type must clear events first.
        for (Object[] e : events) {
            if ((int) e[0] == channel && type.isInstance(e[1])) {
                return type.cast(e[1]);
            }
        }
        return null;
    }

    <T extends PivoEvent> T awaitEvent(int channel, Class<T> type) {
        // The lookup runs once more after the wait, so the event returned is the first of its type
        // on that channel, not the newest.
        idleUntil(type.getSimpleName(), () -> event(channel, type) != null);
        return event(channel, type);
    }

    /** Scans with the controller's client into onScanResult until the rotator is found. */
    void scanForRotator(int model, int version) {
        rotator = new SimulatedRotator("Pivo-Test", MAC, model, version);
        // The rotator is attached before the scan subscribes, so its result is already registered
        // with the shadow scanner.
        rotator.attach(adapter);
        Subscription scan = controller.client.scanBleDevices(
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(PivoUuids.SERVICE)).build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(controller::onScanResult);
        // A Scanning event on channel 2 shows that onScanResult saw the rotator; the scan is then
        // ended so it does not stay active into the connection.
        awaitEvent(2, PivoEvent.Scanning.class);
        scan.unsubscribe();
    }

    /** Connects as connectTo does once its licence check passes. */
    void startConnection() {
        controller.macAddress = MAC;
        // The device comes from the controller's own RxAndroidBle client for this address, so
        // connecting reaches the GATT interceptor that attach set on it.
        controller.device = controller.getBleClient().getBleDevice(MAC);
        controller.connectionReceived = false;
        controller.brake();
        controller.connectToDevice();
    }

    /** Finds and connects the rotator, moving the clock past the 2 s version check. */
    void connect(int model, int version) {
        scanForRotator(model, version);
        startConnection();
        // The clock advances 100 ms per pass, so delayed work such as the 2 s check comes due
        // after about 20 passes. Waiting for either outcome lets a failed connection end the wait
        // too, and the test then asserts which one arrived.
        idleUntil("connection outcome", Duration.ofMillis(100),
                () -> event(0, PivoEvent.ConnectionComplete.class) != null
                        || event(1, PivoEvent.ConnectionFailure.class) != null);
    }

    /** Waits for the rotator to have received more than count commands. */
    void awaitCommands(int count) {
        // "More than count" means at least count + 1 commands, so received.get(count) is then the
        // first command sent after the count was taken.
        idleUntil("command " + (count + 1), () -> rotator.received.size() > count);
    }
}
