/*
 * Drives one Bluetooth LE rotator through RxAndroidBle. A license-gated scan reports devices that
 * advertise the rotator service. Once macAddress is set, connectToDevice() opens a shared
 * connection, discovers the service, subscribes to its characteristics and, after notifications
 * run, asks for the firmware version. Replies reach handleResponse(), which decodes the bytes to
 * set the version, answer an authentication challenge and publish connection, battery, name,
 * address and remote-control events on PivoEventBus. Commands go out through sendCommand(), and a
 * 20-second handler chain sends battery requests; brake() and connect() end the connection through
 * disconnectSignal and drop every subscription.
 */
package app.pivo.android.prosdk.drive;

import android.app.ActivityManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.pivo.android.prosdk.Verifier;
import app.pivo.android.prosdk.events.PivoEvent;
import app.pivo.android.prosdk.events.PivoEventBus;
import app.pivo.android.prosdk.util.Direction;
import app.pivo.android.prosdk.util.PivoDevice;
import app.pivo.android.prosdk.util.PivoType;
import app.pivo.android.prosdk.util.Version;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.SubscriptionList;
import rx.subjects.PublishSubject;

/**
 * Handles Bluetooth connection lifecycle.
 * Works with {@link CommandBuilder} to send commands.
 */
public class PivoBleController extends Driver {

    private final static String TAG = "PivoBasicSDK";

    public RxBleClient client;

    /**
     * Set by connectToDevice(); isReady() is false while it is null.
     */
    public RxBleDevice device;

    /**
     * Must be non-empty before connectToDevice(), which otherwise only logs and returns.
     */
    public String macAddress;

    /**
     * Rebuilt on each service discovery and null until a matching service is found; most commands
     * log and post a connection failure while it is null.
     */
    public CommandBuilder rotator;

    /**
     * The shared connection stream; writes and notification setups flatMap over it, so they reuse
     * one link instead of opening another.
     */
    public Observable<RxBleConnection> connectionObservable;

    public Context context;

    /**
     * Written by onWriteSuccess() and read and cleared by handleResponse() and stop().
     */
    public boolean writeAcknowledged = false;

    /**
     * Each emission ends the connection stream through takeUntil in establishConnection().
     */
    public final PublishSubject<Void> disconnectSignal = PublishSubject.create();

    /**
     * True while the timerTask chain is scheduled; startTimer() returns early when it is set, so
     * only one chain exists at a time.
     */
    public boolean timerRunning = false;

    /**
     * Read by isConnected(), which casts it to Verifier; connect() refuses to scan unless it
     * verifies.
     */
    public LicenseHolder license;

    /**
     * Holds the connection, discovery, notification and write subscriptions until
     * resetSubscriptions() replaces the list.
     */
    public SubscriptionList subscriptions = new SubscriptionList();

    /**
     * Non-null while a scan runs; connect() returns early in that case.
     */
    public Subscription scanSubscription;

    /**
     * Becomes true on the first notification setup and this class never clears it, so every later
     * setup schedules postConnectionReceived().
     */
    public boolean connectionReceived = false;

    /**
     * Built with the default constructor, so it posts to the looper of the thread that created
     * this controller; the timer and the delayed version check both run there.
     */
    public final Handler handler = new Handler();

    /**
     * One shared Runnable instance, so handler.removeCallbacks(timerTask) finds the pending tick.
     */
    public final Runnable timerTask = this::onTimerTick;

    /**
     * Sends a request for the current firmware version of the connected device.
     */
    private void checkConnection() {
        // Without a rotator there is nothing to ask, so a failure is posted; the scan below is
        // stopped in both cases.
        if (rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            postConnectionFailure();
        } else {
            Log.d(TAG, "checkConnection");
            // Stored as lastCommand so that rotate() can later clone it as a template.
            byte[] command = {5, -81, 3, 0, 0, 0};
            rotator.lastCommand = command;
            sendCommand(command);
        }

        // The link is up by now, so scanning stops here.
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
            scanSubscription = null;
        }
    }

    /**
     * Emits the written bytes once the write completes; sendCommand() flatMaps over it.
     */
    private Observable<byte[]> writeCommand(byte[] command, RxBleConnection connection) {
        return connection.writeCharacteristic(PivoUuids.WRITE_CHARACTERISTIC, command);
    }

    /**
     * Lazily creates the client from context, so context must be set before the first call.
     */
    public final RxBleClient getBleClient() {
        if (client == null) {
            client = RxBleClient.create(this.context);
        }

        return client;
    }

    /**
     * The resulting shared connection is subscribed once here, which starts the discovery chain in
     * onConnectionReceived().
     */
    public final void connectToDevice() {
        RxBleDevice bleDevice = null;
        if (!TextUtils.isEmpty(macAddress)) {
            bleDevice = device = getBleClient().getBleDevice(macAddress);
        }
        if (bleDevice != null) {
            connectionObservable = establishConnection();
            subscriptions.add(connectionObservable.subscribe(this::onConnectionReceived, this::onConnectionFailure));
        } else {
            Log.d(TAG, "NULL");
        }
    }

    public final Observable<RxBleConnection> establishConnection() {
        // autoConnect is false, so the link is attempted directly. takeUntil ends the stream when
        // disconnectSignal emits, and ConnectionSharingAdapter lets later subscribers reuse the
        // open connection while it is held.
        return device.establishConnection(false)
                .takeUntil(disconnectSignal)
                .doOnUnsubscribe(this::onDisconnected)
                .compose(new ConnectionSharingAdapter()); // make it shared
    }

    public final void onConnectionFailure(Throwable t) {
        // Used for connection and discovery errors; postConnectionFailure() also stops the battery
        // timer but leaves the subscriptions in place.
        Log.d(TAG, "onConnectionFailure");
        postConnectionFailure();
    }

    /**
     * Discovers the services of the connected device.
     */
    public final void onConnectionReceived(RxBleConnection rxBleConnection) {
        // Discovery results go to onServicesDiscovered() on the main thread; errors go to
        // onConnectionFailure().
        Subscription sub =
                rxBleConnection.discoverServices()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnUnsubscribe(this::onDisconnected)
                        .subscribe(this::onServicesDiscovered, this::onConnectionFailure);
        subscriptions.add(sub);
    }

    /**
     * Subscribes to characteristics.
     *
     * @param characteristic The characteristic to subscribe to.
     */
    public final void subscribeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Does nothing unless the device reports CONNECTED. COMPAT mode enables the notification
        // locally without writing the characteristic's descriptor.
        if (isReady()) {
            Subscription sub = this.connectionObservable
                    .flatMap(connection -> connection.setupNotification(characteristic.getUuid(), NotificationSetupMode.COMPAT))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onNotificationReceived, this::onNotificationError);
            subscriptions.add(sub);
        }
    }

    /**
     * Called when a notification channel has been set up.
     *
     * @param notification Stream of the notification data.
     */
    public final void onNotificationReceived(Observable<byte[]> notification) {
        Log.d(TAG, "Notification channel created successfully");

        // Each byte array from the device is passed to handleResponse() on the main thread.
        Subscription sub =
                notification
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleResponse, this::onNotificationError);
        subscriptions.add(sub);

        // The first call only sets the flag; the version check is scheduled from the second
        // successful notification setup onward.
        if (connectionReceived) {
            postConnectionReceived();
        }
        connectionReceived = true;
    }

    /**
     * Dispatches a notification by byte 2, with bytes 3 to 5 as sub-fields: authentication (111),
     * a battery value when parseSpeed() accepts it, version, remote control (5), MAC address (27),
     * name (127), a set of ignored replies and a generic acknowledgement. Replies shorter than six
     * bytes are only logged.
     */
    public final void handleResponse(byte[] response) {
        if(response.length < 6) {
            logBytes(response, " ERROR: Bytes less than 6:");
        } else if(response[2] == 111) {
            // Authentication challenge: bytes 6..9 and 10..13 are two big-endian 32-bit values,
            // e.g. 00 00 01 02 gives 258. They go to buildAuthCommand() as (2, data2, data1), the
            // second value first.
            if(response[3] == 1) {

                // Both values need bytes up to index 13.
                if(response.length < 14) {
                    logBytes(response, " ERROR: Bytes less than 14:");
                    return;
                }

                // Masking with 0xFF stops negative bytes from sign-extending before the shift.
                int data1 = ((response[6] & 0xFF) << 24) | ((response[7] & 0xFF) << 16) | ((response[8] & 0xFF) << 8) | (response[9] & 0xFF);
                int data2 = ((response[10] & 0xFF) << 24) | ((response[11] & 0xFF) << 16) | ((response[12] & 0xFF) << 8) | (response[13] & 0xFF);

                byte[] command = rotator.buildAuthCommand((byte) 2, data2, data1);
                // buildAuthCommand() may return null, and then nothing is sent.
                if(command == null) { return; }
                sendCommand(command);

                // A zero in byte 5 of the outgoing frame ends the connection:
                // handleConnectionState(0) calls brake(), and brake() runs again if the device
                // still reports CONNECTED.
                if(command[5] == 0) {
                    handleConnectionState(0);
                    if(this.isReady()) this.brake();
                }

            } else if(response[3] == 3) {

                // Authentication result: byte 5 equal to 1 completes the connection (state 2
                // starts the timer), and any other value brakes (state 1).
                if(response[5] == 1) {
                    handleConnectionState(2);
                } else {
                    handleConnectionState(1);
                }

            }
        } else {

            // Any value other than -1 from parseSpeed() is published as BatteryChanged on channel
            // 5; parseSpeed() is called once to test and again for the value.
            if(this.rotator.parseSpeed(response) != -1) {

                int speed = this.rotator.parseSpeed(response);

                PivoEventBus.publish(5, new PivoEvent.BatteryChanged(speed));

            } else {

                // Version reply: the model byte selects the type, newer models send the version number
                Version version;
                // Byte 3 is the model code. Codes 16, 32 and 48 take the version number from byte
                // 5, so 32 with byte 5 equal to 3 gives version 3 of type SILVER; codes 0 to 4 fix
                // both number and type. Any other code leaves rotator.version as it was, and the
                // rest of this branch reads that earlier value.
                if(response[2] == 3 && response[4] == 1) {
                    switch (response[3]) {
                        case 16:
                            rotator.version = new Version(response[5], PivoType.RED);
                            break;
                        case 32:
                            rotator.version = new Version(response[5], PivoType.SILVER);
                            break;
                        case 48:
                            rotator.version = new Version(response[5], PivoType.BLACK);
                            break;
                        case 0:
                            rotator.version = new Version(0, PivoType.RED);
                            break;
                        case 1:
                            rotator.version = new Version(1, PivoType.RED);
                            break;
                        case 2:
                            rotator.version = new Version(2, PivoType.SILVER);
                            break;
                        case 3:
                            rotator.version = new Version(3, PivoType.RED);
                            break;
                        case 4:
                            rotator.version = new Version(4, PivoType.BLACK);
                            break;
                        default:
                            break;
                    }
                    version = rotator.version;
                } else {
                    version = null;
                }

                // A null version means this was not a version reply, so the other byte-2 cases are
                // tried.
                if(version != null) {

                    Log.e(TAG, "postVersionUpdate:"+version.getVersion());

                    // Later firmware must pass authentication first, so the challenge request goes
                    // out and ConnectionComplete waits for the 111 replies; older firmware
                    // completes at once and starts the battery timer.
                    if(version.isAboveV1()) {
                        if(rotator == null) {
                            Log.e(TAG, "There is no connected rotator");
                            postConnectionFailure();
                            return;
                        } else {
                            byte[] command = rotator.buildAuthCommand((byte) 0, 0, 0);
                            sendCommand(command);
                        }
                    } else {
                        startTimer();
                        PivoEventBus.publish(0, new PivoEvent.ConnectionComplete());
                    }

                } else if(response[2] == 5) {

                    // Remote control input, button codes depend on the firmware version
                    PivoCommand command;
                    if(response.length >= 6 && response[2] == 5) {
                        // flag is 1 when byte 3 is 1 and 0 otherwise; it is carried into every
                        // remote-control event.
                        int flag = response[3] == 1 ? 1 : 0;
                        // V0 uses 33 to 38 for the arrow buttons and later firmware 81 to 86; any
                        // byte-5 code not listed is read as a speed level through
                        // SpeedLevel.fromCode().
                        if(this.rotator.version.isV0()) {
                            switch (response[5]) {
                                case -1:
                                    command = PivoCommand.OFF.update(flag, -1);
                                    break;
                                case 0:
                                    command = PivoCommand.STOP.update(flag, -1);
                                    break;
                                case 1:
                                    command = PivoCommand.CAMERA.update(flag, -1);
                                    break;
                                case 10:
                                    command = PivoCommand.MODE.update(flag, -1);
                                    break;
                                case 33:
                                    command = PivoCommand.RIGHT.update(flag, -1);
                                    break;
                                case 35:
                                    command = PivoCommand.LEFT.update(flag, -1);
                                    break;
                                case 36:
                                    command = PivoCommand.RIGHT_CONTINUOUS.update(flag, -1);
                                    break;
                                case 38:
                                    command = PivoCommand.LEFT_CONTINUOUS.update(flag, -1);
                                    break;
                                default:
                                    // PivoCommand constants are enum singletons, so these
                                    // assignments change the shared SPEED_CHANGE instance until
                                    // the next speed press overwrites them.
                                    command = PivoCommand.SPEED_CHANGE;
                                    CommandBuilder.SpeedLevel level = CommandBuilder.SpeedLevel.fromCode(response[5]);
                                    command.flag = flag;
                                    command.extra = -1;
                                    command.level = level;
                                    break;
                            }
                        } else if(this.rotator.version.isAboveV0()) {
                            switch (response[5]) {
                                case -1:
                                    command = PivoCommand.OFF.update(flag, -1);
                                    break;
                                case 0:
                                    command = PivoCommand.STOP.update(flag, -1);
                                    break;
                                case 1:
                                    command = PivoCommand.CAMERA.update(flag, -1);
                                    break;
                                case 10:
                                    command = PivoCommand.MODE.update(flag, -1);
                                    break;
                                case 81:
                                    command = PivoCommand.LEFT_CONTINUOUS.update(flag, -1);
                                    break;
                                case 83:
                                    command = PivoCommand.RIGHT_CONTINUOUS.update(flag, -1);
                                    break;
                                case 84:
                                    command = PivoCommand.LEFT.update(flag, -1);
                                    break;
                                case 86:
                                    command = PivoCommand.RIGHT.update(flag, -1);
                                    break;
                                default:
                                    command = PivoCommand.SPEED_CHANGE;
                                    // Byte 4 equal to 1 sets extra to 1, which later selects
                                    // RCSpeedUp; any other value gives 0 and RCSpeedDown.
                                    int extra = response[4] == 1 ? 1 : 0;
                                    CommandBuilder.SpeedLevel level = CommandBuilder.SpeedLevel.fromCode(response[5]);
                                    command.flag = flag;
                                    command.extra = extra;
                                    command.level = level;
                                    break;
                            }
                        } else {
                            command = null;
                        }
                    } else {
                        command = null;
                    }

                    PivoEvent event;

                    if(command == null) { return; }

                    switch (command) {

                        // LEFT and RIGHT publish two events: the directional one with the flag
                        // here, then a Pressed event through the common publish below.
                        case LEFT_CONTINUOUS:
                            event = new PivoEvent.RCLeftContinuous(command.flag);
                            break;
                        case RIGHT_CONTINUOUS:
                            event = new PivoEvent.RCRightContinuous(command.flag);
                            break;
                        case LEFT:
                            PivoEventBus.publish(3, new PivoEvent.RCLeft(command.flag));
                            event = new PivoEvent.RCLeftPressed();
                            break;
                        case RIGHT:
                            PivoEventBus.publish(3, new PivoEvent.RCRight(command.flag));
                            event = new PivoEvent.RCRightPressed();
                            break;
                        case MODE:
                            event = new PivoEvent.RCMode(command.flag);
                            break;
                        case STOP:
                            event = new PivoEvent.RCStop(command.flag);
                            break;
                        case CAMERA:
                            event = new PivoEvent.RCCamera(command.flag);
                            break;
                        case SPEED_CHANGE:
                            int speed;
                            // Maps the level to the value the event carries, e.g. SPEED_4 gives
                            // 50; an unmapped level falls back to 10.
                            switch (command.level) {
                                case SPEED_1:
                                    speed = 10;
                                    break;
                                case SPEED_2:
                                    speed = 20;
                                    break;
                                case SPEED_3:
                                    speed = 30;
                                    break;
                                case SPEED_4:
                                    speed = 50;
                                    break;
                                case SPEED_5:
                                    speed = 60;
                                    break;
                                case SPEED_6:
                                    speed = 120;
                                    break;
                                case SPEED_7:
                                    speed = 300;
                                    break;
                                case SPEED_8:
                                    speed = 600;
                                    break;
                                case SPEED_9:
                                    speed = 1200;
                                    break;
                                case SPEED_10:
                                    speed = 1800;
                                    break;
                                case SPEED_11:
                                    speed = 3600;
                                    break;
                                case SPEED_12:
                                    speed = 7200;
                                    break;
                                case SPEED_13:
                                    speed = 10800;
                                    break;
                                case SPEED_14:
                                    speed = 21600;
                                    break;
                                case SPEED_15:
                                    speed = 43200;
                                    break;
                                case SPEED_16:
                                    speed = 64800;
                                    break;
                                case SPEED_17:
                                    speed = 86400;
                                    break;
                                default:
                                    speed = 10;
                                    break;
                            }

                            // V0 gets one RCSpeed without extra. Later firmware gets RCSpeed with
                            // extra plus an up or down event; an extra other than 0 or 1 publishes
                            // only the first.
                            if(this.rotator.version.isV0()) {

                                    event = new PivoEvent.RCSpeed(speed, command.flag);

                            } else {

                                PivoEventBus.publish(3, new PivoEvent.RCSpeed(speed, command.extra, command.flag));

                                if (command.extra == 1) {
                                    event = new PivoEvent.RCSpeedUp(speed, command.flag);
                                } else if (command.extra == 0) {
                                    event = new PivoEvent.RCSpeedDown(speed, command.flag);
                                } else {
                                    return;
                                }
                            }
                            break;
                        default:
                            return;
                    }

                    // Every case that reaches here publishes on channel 3, the same channel as the
                    // extra events above.
                    PivoEventBus.publish(3, event);

                } else if (response[2] == 27) {

                    // Six bytes from index 3 become the address; with exactly eight bytes
                    // Arrays.copyOfRange pads the sixth with zero. logBytes() turns them into hex
                    // pairs, each followed by a space. Shorter replies publish nothing.
                    String address = "";
                    if(response.length >= 8) {
                        byte[] mac = Arrays.copyOfRange(response, 3, 9);
                        address = logBytes(mac, "MacAddress: ");
                        PivoEventBus.publish(6, new PivoEvent.MacAddress(address));
                    }

                } else if(response[2] != 16 && response[2] != 6 && !(response[2] == -6 && response[5] == 33) && !(response[2] == -6 && response[5] == 35)) {
                    // Replies with byte 2 equal to 16 or 6, or -6 with byte 5 of 33 or 35, were
                    // skipped by the enclosing test. Name reply: characters start at index 5 for
                    // frames beginning with 5, or at index 9 for frames beginning AA 55 with at
                    // least ten bytes; each byte becomes one char by a plain cast, with no charset
                    // decoding. A frame matching neither still publishes NameChanged with an empty
                    // name.
                    if(response[2] == 127 && response[4] == 1) {

                        int index;

                        String name = "";
                        StringBuilder sb = null;

                        if(response[0] == 5 && response[2] == 127 && response.length >= 5) {
                            index = 5;
                            sb = new StringBuilder();
                            for (int count = index; count < response.length; count += 1) {
                                char value = (char) response[count];
                                sb.append(value);
                            }
                        } else if(response[0] == (byte) 0xAA && response[1] == 0x55 && response.length >= 10) {
                            index = 9;
                            sb = new StringBuilder();
                            for (int count = index; count < response.length; count += 1) {
                                char value = (char) response[count];
                                sb.append(value);
                            }
                        }

                        if(sb != null) { name = sb.toString(); }

                        PivoEventBus.publish(4, new PivoEvent.NameChanged(name));

                    } else if((response[2] == 81 && response[4] == 1) ||
                            (response[2] == 82 && response[4] == 1) ||
                            (response[2] == 85 && response[4] == 1 && response[5] == 1) ||
                            (response[2] == 83 && response[4] == 1 && response[5] == 0) ||
                            (response[2] == 84 && response[4] == 1 && response[5] == 1) ||
                            (response[2] == 84 && response[4] == 1 && response[5] == 0) ||
                            (response[2] == 85 && response[4] == 1 && response[5] == 0)) {

                        // No event for these replies

                    } else {

                        // With no successful write since the last acknowledgement the reply is
                        // dropped; otherwise the flag is consumed, so a second reply for the same
                        // write publishes nothing.
                        if(!writeAcknowledged) { return; }
                        writeAcknowledged = false;

                        // A bare PivoEvent on channel 5, the channel also used for BatteryChanged.
                        PivoEventBus.publish(5, new PivoEvent());

                    }
                }
            }
        }
    }

    /**
     * Sends the provided command to the device.
     *
     * @param command Ready-made command to send.
     */
    public final void sendCommand(byte[] command) {
        // When not ready the command is dropped and a failure is posted, which also stops the
        // timer. Each write adds a subscription that stays in the list until the next
        // resetSubscriptions().
        if(isReady() && connectionObservable != null) {
            Subscription sub =
                    connectionObservable
                            .flatMap(connection -> writeCommand(command, connection))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onWriteSuccess, this::onWriteFailure);
            subscriptions.add(sub);
        } else {
            postConnectionFailure();
        }
    }

    /**
     * Empty hook run when the connection or discovery stream is unsubscribed.
     */
    public final void onDisconnected() { }

    public final void onScanResult(ScanResult scanResult) {
        // Publishes each matching advertisement on channel 2; with CALLBACK_TYPE_ALL_MATCHES the
        // same device can be reported many times.
        if(scanResult.getBleDevice() != null) {
            PivoDevice d = new PivoDevice(scanResult.getBleDevice().getName(), scanResult.getBleDevice().getMacAddress());
            PivoEventBus.publish(2, new PivoEvent.Scanning(d));
        }
    }

    public final void onNotificationError(Throwable throwable) {
        // Errors from notification setup or delivery are only logged; the connection stays up.
        Log.d(TAG, "Notifications error: " + throwable);
    }

    public final void onWriteSuccess(byte[] bytes) {
        Log.d(TAG, "Write success");
        // Set for each completed write, on the main thread.
        writeAcknowledged = true;
    }

    public final void onWriteFailure(Throwable throwable) {
        Log.e(TAG, "Write failed");
        postConnectionFailure();
    }

    public final String logBytes(byte[] bytes, String prefix) {
        // Each byte becomes two upper-case hex digits plus a space, e.g. {10, -1} gives "0A FF ";
        // the log line carries the prefix, the returned string does not.
        StringBuilder sb = new StringBuilder(bytes.length);

        for (byte b : bytes)
            sb.append(String.format("%02X ", b));

        Log.d(TAG, prefix + sb);
        return sb.toString();
    }

    public final void onServicesDiscovered(RxBleDeviceServices services) {

        BluetoothGattService rotatorService = null;

        // Uses the first service whose UUID equals PivoUuids.SERVICE. rotator is overwritten on
        // every pass, so a list without a match leaves it null and posts a failure.
        for (BluetoothGattService service : services.getBluetoothGattServices()) {

            UUID uuid = service.getUuid();

            CommandBuilder builder = null;
            if(PivoUuids.SERVICE.equals(uuid)) {
                builder = new CommandBuilder();
            }
            rotator = builder;

            if(rotator != null) {
                rotatorService = service;
                break;
            }

        }

        if(rotator == null) {
            postConnectionFailure();
            return;
        }

        if(rotatorService != null && rotatorService.getUuid() != null) {

            // Every characteristic of that service is subscribed with no filtering by property;
            // failed setups go to onNotificationError().
            for (BluetoothGattCharacteristic characteristic : rotatorService.getCharacteristics()) {
                subscribeCharacteristic(characteristic);
            }
        } else {

            postConnectionFailure();
        }
    }

    /**
     * This task reposts itself every 20 s while timerRunning is set. postConnectionFailure() and
     * calibrate() end the chain by removing it and clearing the flag. The battery
     * request goes out only while this app's process is in the foreground.
     */
    public final void onTimerTick() {
        Log.d(TAG, "Timer \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb afficher  \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");

        if(timerRunning) {

            boolean inForeground = false;

            // A process counts only when its name equals the package name and its importance is
            // IMPORTANCE_FOREGROUND; a null process list means not in the foreground.
            ActivityManager acm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = acm.getRunningAppProcesses();

            if (processes != null) {

                String applicationName = context.getPackageName();

                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(applicationName)) {
                        inForeground = true;
                    }
                }
            }

            if(inForeground) {
                // calibrate() clears timerRunning when the link is not ready, so the check below
                // can end the chain in this same tick.
                calibrate();
            }
        }

        if(timerRunning) { handler.postDelayed(timerTask, 20000); }

    }

    public final void startTimer() {
        // When a chain already runs this returns. Otherwise the first tick runs synchronously, so
        // a battery request can go out at once and the next tick follows 20 s later.
        if(timerRunning) { return; }

        Log.d(TAG, "Timer \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb startTimer  \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");
        timerRunning = true;

        timerTask.run();
    }

    public final void resetSubscriptions() {
        // Stops the scan and every connection-related subscription. A new list is made because an
        // unsubscribed SubscriptionList unsubscribes anything added to it afterwards.
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
            scanSubscription = null;
        }
        subscriptions.unsubscribe();
        subscriptions = new SubscriptionList();
    }

    public final void rotate(int angle, Direction direction, int speed) {
        // angle -1 is accepted, as moveForward() and moveBackward() pass it, and any smaller value
        // is rejected; the speed must pass isSupportedSpeed() before a command is built.
        if(rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            postConnectionFailure();
            return;
        }

        if((angle < -1)) {
            Log.e(TAG, "The given rotation angle is unsupported, please give positive numbers");
            return;
        }
        if (!rotator.isSupportedSpeed(speed)) {
            Log.e(TAG, "The given speed is not supported, please call to get supported speeds from getSupportedSpeedsInSecondsPerRound()");
            return;
        }

        byte[] command;
        if (rotator.version.isV0()) {
            command = rotator.buildCommand(angle, direction, speed);
        } else if (rotator.version.isAboveV0()) {
            // Extended speeds use buildCommand(). The other supported speeds patch a copy of
            // rotator.lastCommand, which must already hold a frame of at least six bytes, as set
            // by checkConnection() or calibrate().
            if (rotator.contains(rotator.getExtendedSpeeds(), speed)) {
                command = rotator.buildCommand(angle, direction, speed);
            } else if (rotator.contains(rotator.getAllSpeeds(), speed)) {
                // the last sent command serves as a template
                command = rotator.lastCommand.clone();
                // Without DEGREE_1, angle 90 to the right at speed 60 gives byte 2 = 34, byte 3 =
                // toHexByte(30) and byte 5 = 22, as 90 / 4 is 22 in integer division. With
                // DEGREE_1 the angle goes in whole, and a value above 127 wraps in the byte cast,
                // e.g. 200 becomes -56.
                if (rotator.degree == Steering.Degree.DEGREE_1) {
                    command[2] = (byte) (direction == Direction.RIGHT ? 38 : 40);
                    command[3] = rotator.toHexByte(speed / 2);
                    command[5] = angle != -1 ? (byte) angle : 0;
                } else {
                    command[2] = (byte) (direction == Direction.RIGHT ? 34 : 36);
                    command[3] = rotator.toHexByte(speed / 2);
                    command[5] = angle != -1 ? (byte) (angle / 4) : 0;
                }
            } else {
                command = null;
            }
        } else {
            command = null;
        }
        sendCommand(command);
    }

    /**
     * Like rotate() but using rotator.speed with no speed check, and always through buildCommand()
     * whatever the firmware version.
     */
    public final void rotateTo(int angle, Direction direction) {
        if(rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            postConnectionFailure();
            return;
        }

        if((angle < -1)) {
            Log.e(TAG, "The given rotation angle is unsupported, please give positive numbers");
            return;
        }

        byte[] command = rotator.buildCommand(angle, direction, rotator.speed);
        sendCommand(command);
    }

    public final void postConnectionFailure() {

        Log.d(TAG, "Timer \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb stopTimer  \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");
        // Cancels the pending tick and clears the flag before publishing ConnectionFailure on
        // channel 1; the connection and subscriptions stay open.
        handler.removeCallbacks(timerTask);
        timerRunning = false;

        Log.e(TAG, "postConnectionFailure");
        PivoEventBus.publish(1, new PivoEvent.ConnectionFailure());
    }

    public final void handleConnectionState(int state) {
        // State 2 completes the connection and starts the timer; any other value, including 0 and
        // 1 from handleResponse(), calls brake().
        if(state == 2) {
            startTimer();
            PivoEventBus.publish(0, new PivoEvent.ConnectionComplete());
        } else {
            brake();
        }
    }

    public final void postConnectionReceived() {
        Log.d(TAG, "postConnectionReceived");
        // The version check waits 2 s on the handler; each call schedules another check, as
        // nothing removes earlier ones.
        handler.postDelayed(this::checkConnection, 2000);
    }

    @Override
    public boolean isReady() {
        // Reflects only the live connection state of device, not whether rotator or
        // connectionObservable exist.
        return device != null && device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        // Reports license validity, not link state: verifier.data is checked against the
        // Base64-decoded signature using publicKey and the algorithm named by getFunc(). It
        // returns true only for a valid signature with enabled set; a null license, missing field
        // or any exception gives false.
        if (license != null) {
            Verifier verifier = (Verifier) license;
            if (verifier.data != null && verifier.signature != null) {
                boolean enabled;
                try {
                    Signature signature = Signature.getInstance(verifier.getFunc());
                    signature.initVerify(verifier.publicKey);
                    signature.update(verifier.data.getBytes());
                    if (!signature.verify(Base64.decode(verifier.signature, Base64.DEFAULT))) {
                        return false;
                    }
                    enabled = verifier.enabled;
                } catch (Exception e) {
                    return false;
                }
                if (enabled) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public Version getVersion() {
        // A missing rotator also posts ConnectionFailure, so callers get null plus a failure
        // event.
        if(this.rotator == null) {

            Log.e(TAG, "There is no connected rotator");
            postConnectionFailure();
            return null;

        } else {

            return this.rotator.version;

        }
    }

    @Override
    public void connect() {

        // A scan already in progress makes this a no-op.
        if(scanSubscription != null) { return; }

        boolean allowed = this.isConnected();
        if(!allowed) {
            Log.e(TAG, "******************* Exception: Invalid license is provided. *********************");
            return;
        }

        // Emits until no observer remains, so every takeUntil chain on the old connection ends
        // before the scan starts.
        while (disconnectSignal.hasObservers()) {
            disconnectSignal.onNext(null);
        }
        resetSubscriptions();
        // client is read directly here, so getBleClient() must have created it first. Results are
        // filtered to PivoUuids.SERVICE. When the scan is unsubscribed or ends, only
        // scanSubscription is cleared; the connection subscriptions stay.
        scanSubscription = client.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(PivoUuids.SERVICE))
                        .build()
        )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(() -> scanSubscription = null)
                .subscribe(this::onScanResult, e -> Log.e(TAG, "NotFound")); // search for available BLE peripherals
    }

    @Override
    public void brake() {
        // Same teardown as in connect() without a new scan; rotator, device and the timer keep
        // their state.
        while (disconnectSignal.hasObservers()) {
            disconnectSignal.onNext(null);
        }
        resetSubscriptions();
    }

    @Override
    public void calibrate() {
        // With no rotator this does nothing and the timer chain keeps running; with a rotator but
        // no ready link the chain is stopped instead of posting a failure.
        if(rotator != null) {
            Log.d(TAG, "Battery level request is sent.");

            if(isReady() && connectionObservable != null) {
                // Also stored as lastCommand, so rotate() may use it as its template.
                byte[] command = {5, -81, 4, 0, 0, 0};
                rotator.lastCommand = command;
                sendCommand(command);
            } else {
                Log.d(TAG, "Timer \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb stopTimer  \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");
                handler.removeCallbacks(timerTask);
                timerRunning = false;
            }

        }
    }

    @Override
    public void moveForward(int speed) {
        // Forward is continuous LEFT rotation (angle -1); backward below is RIGHT.
        rotate(-1, Direction.LEFT, speed);
    }

    @Override
    public void moveBackward(int speed) {
        rotate(-1, Direction.RIGHT, speed);
    }

    @Override
    public void stop() {
        if(rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            postConnectionFailure();
            return;
        }

        // writeAcknowledged is cleared at once, but this write's own onWriteSuccess() can set it
        // again when the write completes.
        sendCommand(rotator.idleCommand);
        writeAcknowledged = false;
    }
}
