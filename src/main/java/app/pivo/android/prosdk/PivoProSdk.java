package app.pivo.android.prosdk;

import app.pivo.android.prosdk.drive.Alignment;
import app.pivo.android.prosdk.drive.CommandBuilder;
import app.pivo.android.prosdk.drive.Config;
import app.pivo.android.prosdk.drive.Driver;
import app.pivo.android.prosdk.drive.DriveMode;
import app.pivo.android.prosdk.drive.LicenseHolder;
import app.pivo.android.prosdk.drive.Navigator;
import app.pivo.android.prosdk.drive.PivoBleController;
import app.pivo.android.prosdk.drive.TrackedObject;
import app.pivo.android.prosdk.drive.TrackingController;
import app.pivo.android.prosdk.drive.TrackingSession;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.pivo.android.prosdk.exceptions.InvalidLicenseException;
import app.pivo.android.prosdk.exceptions.LicenseNotProvidedException;
import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.tracking.Tracking;
import app.pivo.android.prosdk.util.Direction;
import app.pivo.android.prosdk.util.ITrackingListener;
import app.pivo.android.prosdk.util.PivoDevice;
import app.pivo.android.prosdk.util.Version;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.internal.RxBleLog;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point. init creates one shared instance wired to a single BLE driver and a single
 * tracking session, and callers reach it through getInstance.
 */
public class PivoProSdk {

    private final String TAG = getClass().getSimpleName();
    public static PivoProSdk instance;
    private Driver rotatorController;
    private FrameMetadata frameMetadata;
    private TrackingController trackingController;
    /**
     * NORMAL until a start call picks another mode. An unknown sensitivity ordinal keeps the
     * current one.
     */
    private DriveMode sensitivityMode = DriveMode.NORMAL;

    /**
     * The caller's listener, replaced by each start call.
     */
    private ITrackingListener outListener;
    /**
     * Internal listener handed to the tracking session. For each result it updates the tracked
     * object, forwards to outListener, then steers the rotator. outListener must have been set by
     * a start method before the session calls it.
     */
    private ITrackingListener mListener = new ITrackingListener() {

        @Override
        public void onTracking(int x, int y, int width, int height, int previewWidth, int previewHeight) {
            // Converts the x, y, width, height form into Rect's left, top, right, bottom, e.g.
            // (10, 20, 30, 40) gives right 40 and bottom 60.
            Rect trackedRect = new Rect(x, y, x + width, y + height);
            // trackingController is always the TrackingSession set in the constructor, so this
            // cast holds.
            TrackedObject object = ((TrackingSession) trackingController).trackedObject;
            if (object != null) {
                // The rect is updated before getTrackingInfo is read below, so the forwarded info
                // reflects this frame.
                object.rect = trackedRect;
            }
            if (((TrackingSession) trackingController).trackedObject != null) {
                outListener.onTracking(((TrackingSession) trackingController).trackedObject.getTrackingInfo());
            }
            outListener.onTracking(x, y, width, height, previewWidth, previewHeight);

            // Created lazily when no shared Navigator exists. Its fields are overwritten from the
            // latest frame metadata and sensitivity on every callback.
            Navigator navigator = Navigator.getInstance();
            navigator.reverse = frameMetadata.reverse;
            navigator.mode = sensitivityMode;
            navigator.step = frameMetadata.rotation;
            navigator.vertical = frameMetadata.vertical;
            navigator.alignment = Alignment.MIDDLE;
            navigator.width = previewWidth;
            navigator.height = previewHeight;

            // Center of the tracked box, e.g. x = 100 and width = 50 give 125.0.
            PointF position = new PointF(x + width / 2.0f, y + height / 2.0f);
            // NONE stops the rotator only after the listener has been told about the frame, so
            // tracking results keep flowing with no movement.
            if (navigator.mode.equals(DriveMode.NONE)) {
                navigator.driver.stop();
                return;
            }

            // Copied before tuning because the scale bands below read config.scale.
            navigator.config.scale = navigator.scale;

            // update driving mode
            DriveMode driveMode = navigator.mode;
            Version version = navigator.driver.getVersion();
            Config config = navigator.config;

            // Version 0 picks levels from an index range into config.levels, while newer versions
            // derive a step angle from minLevel and maxLevel. Any other version skips tuning and
            // keeps the previous config.
            if (version.getVersion() == 0) {
                // update driving mode
                if (config.scale < 2.0) {
                    // These writes change the shared DriveMode constants themselves, not a copy,
                    // so every later reader of FAST, NORMAL or SLOW sees the band chosen for the
                    // latest frame.
                    DriveMode.FAST.endIndex = 4;
                    DriveMode.FAST.startIndex = 0;
                    DriveMode.FAST.speedFactor = 2.8f;
                    DriveMode.FAST.threshold = 0.5f;

                    DriveMode.NORMAL.endIndex = 5;
                    DriveMode.NORMAL.startIndex = 0;
                    DriveMode.NORMAL.speedFactor = 1.8f;
                    DriveMode.NORMAL.threshold = 0.4f;

                    DriveMode.SLOW.endIndex = 6;
                    DriveMode.SLOW.startIndex = 1;
                    DriveMode.SLOW.speedFactor = 1.0f;
                    DriveMode.SLOW.threshold = 0.4f;

                } else if (!(config.scale < 3.0)) {
                    DriveMode.FAST.endIndex = 6;
                    DriveMode.FAST.startIndex = 1;
                    DriveMode.FAST.speedFactor = 2.4f;
                    DriveMode.FAST.threshold = 0.6f;

                    DriveMode.NORMAL.endIndex = 6;
                    DriveMode.NORMAL.startIndex = 1;
                    DriveMode.NORMAL.speedFactor = 1.8f;
                    DriveMode.NORMAL.threshold = 0.5f;

                    DriveMode.SLOW.endIndex = 7;
                    DriveMode.SLOW.startIndex = 2;
                    DriveMode.SLOW.speedFactor = 1.0f;
                    DriveMode.SLOW.threshold = 0.5f;

                } else {
                    DriveMode.FAST.endIndex = 5;
                    DriveMode.FAST.startIndex = 1;
                    DriveMode.FAST.speedFactor = 2.6f;
                    DriveMode.FAST.threshold = 0.5f;

                    DriveMode.NORMAL.endIndex = 6;
                    DriveMode.NORMAL.startIndex = 1;
                    DriveMode.NORMAL.speedFactor = 1.8f;
                    DriveMode.NORMAL.threshold = 0.4f;

                    DriveMode.SLOW.endIndex = 7;
                    DriveMode.SLOW.startIndex = 1;
                    DriveMode.SLOW.speedFactor = 1.0f;
                    DriveMode.SLOW.threshold = 0.4f;
                }

                // update step
                config.threshold = driveMode.threshold;
                config.speedFactor = driveMode.speedFactor;
                config.startIndex = driveMode.startIndex;
                config.endIndex = driveMode.endIndex;
                // startIndex and endIndex must be valid positions in config.levels. levelRange is
                // startLevel minus endLevel, so its sign follows the order of the levels table.
                config.endLevel = config.levels[config.endIndex];
                config.startLevel = config.levels[config.startIndex];
                config.levelRange = config.startLevel - config.endLevel;
            } else if (version.isAboveV0()) {

                // update driving mode
                if (config.scale < 2.0) {
                    DriveMode.FAST.speedFactor = 2.8f;
                    DriveMode.FAST.threshold = 0.4f;
                    DriveMode.FAST.minLevel = 5f;
                    DriveMode.FAST.maxLevel = 40f;

                    DriveMode.NORMAL.speedFactor = 1.8f;
                    DriveMode.NORMAL.threshold = 0.4f;
                    DriveMode.NORMAL.minLevel = 5f;
                    DriveMode.NORMAL.maxLevel = 60f;

                    DriveMode.SLOW.speedFactor = 1.0f;
                    DriveMode.SLOW.threshold = 0.4f;
                    DriveMode.SLOW.minLevel = 10f;
                    DriveMode.SLOW.maxLevel = 140f;
                } else if (config.scale < 3.0) {

                    DriveMode.FAST.speedFactor = 2.6f;
                    DriveMode.FAST.threshold = 0.4f;
                    DriveMode.FAST.minLevel = 8f;
                    DriveMode.FAST.maxLevel = 80f;

                    DriveMode.NORMAL.speedFactor = 1.8f;
                    DriveMode.NORMAL.threshold = 0.4f;
                    DriveMode.NORMAL.minLevel = 8f;
                    DriveMode.NORMAL.maxLevel = 90f;

                    DriveMode.SLOW.speedFactor = 1.0f;
                    DriveMode.SLOW.threshold = 0.4f;
                    DriveMode.SLOW.minLevel = 12f;
                    DriveMode.SLOW.maxLevel = 170f;
                } else {

                    DriveMode.FAST.speedFactor = 2.4f;
                    DriveMode.FAST.threshold = 0.5f;
                    DriveMode.FAST.minLevel = 10f;
                    DriveMode.FAST.maxLevel = 120f;

                    DriveMode.NORMAL.speedFactor = 1.8f;
                    DriveMode.NORMAL.threshold = 0.5f;
                    DriveMode.NORMAL.minLevel = 11f;
                    DriveMode.NORMAL.maxLevel = 240f;

                    DriveMode.SLOW.speedFactor = 1.0f;
                    DriveMode.SLOW.threshold = 0.5f;
                    DriveMode.SLOW.minLevel = 14f;
                    DriveMode.SLOW.maxLevel = 200f;
                }

                // update step
                config.threshold = driveMode.threshold;
                config.speedFactor = driveMode.speedFactor;
                config.startLevel = driveMode.minLevel;
                // Example for NORMAL with scale below 2.0: minLevel 5 gives stepAngle 180 / 5 =
                // 36, maxLevel 60 gives 180 / 60 = 3, so levelRange is 36 - 3 = 33.
                config.stepAngle = 180.0f / config.startLevel;
                config.levelRange = config.stepAngle - 180.0f / driveMode.maxLevel;
            }

            // Offset from the navigator's step offset to the box center, recomputed every frame.
            PointF stepOffset = new PointF(
                    navigator.getStepOffset().x - position.x, navigator.getStepOffset().y - position.y);

            // A last position of exactly (0, 0) is treated as unset and seeded with the current
            // center. A real center at the origin is also reseeded.
            if (navigator.lastPosition.equals(new PointF(0, 0))) {
                navigator.lastPosition = position;
            }

            if (navigator.vertical) {
                // Odd steps drive along the preview width. Java's % keeps the sign, so a negative
                // odd step gives -1 and takes the even branch.
                if (navigator.step % 2 == 1) {
                    navigator.driveTo(position, navigator.width, stepOffset.x, true);
                } else {
                    navigator.driveTo(position, navigator.height, stepOffset.y, false);
                }
            } else {
                if (navigator.step % 2 == 1) {
                    navigator.driveTo(position, navigator.width, stepOffset.x, true);
                } else {
                    navigator.driveTo(position, navigator.width, stepOffset.x, true);
                }
            }
        }

        @Override
        public void onClear() {
            outListener.onClear();
        }
    };

    /**
     *  Returns null in case of {@link #init(Context)} method is not called before.
     *
     */
    public static PivoProSdk getInstance() {
        return instance;
    }

    /**
     *  Initialize PivoProSDK with the given {@code context}
     *
     */
    public static void init(Context context) {
        // Each call replaces the shared instance with a new controller and session. The previous
        // ones are stopped first.
        if (instance != null) {
            instance.stopTracking();
            instance.disconnect();
        }
        instance = new PivoProSdk(context);
    }

    /**
     * Creates the Pro SDK instance using the given {@code context}.
     *
     * @param context The Android application context.
     */
    public PivoProSdk(Context context) {
        PivoBleController pivoBleController = new PivoBleController();
        pivoBleController.context = context;
        // The Verifier stored here as license holder is what unlockWithLicenseKey later casts back
        // and fills in.
        pivoBleController.license = new Verifier(context);
        RxBleClient.setLogLevel(RxBleLog.DEBUG);
        pivoBleController.client = pivoBleController.getBleClient();
        rotatorController = pivoBleController;
        TrackingSession session = new TrackingSession(null);
        session.context = context;
        trackingController = session;
        // Registers this driver with the shared Navigator that the tracking callbacks use to
        // steer.
        Navigator.getInstance().setDriver(rotatorController);
    }

    /**
     * Unlock the PivoProSdk with the given license
     *
     * @param licenseKey  The license
     */
    @SneakyThrows
    public void unlockWithLicenseKey(String licenseKey) {
        // Null or empty keys throw LicenseNotProvidedException. @SneakyThrows lets checked
        // exceptions leave without a throws clause.
        if ((licenseKey != null) && (!TextUtils.isEmpty(licenseKey))) {
            LicenseHolder licenseHolder = ((PivoBleController) rotatorController).license;
            // With no license holder the method returns without verifying or throwing.
            if (licenseHolder != null) {
                Verifier verifier = (Verifier) licenseHolder;

                /*
                 * Load the public key from the given assets
                 */
                String publicKeyBase64 = verifier.getPublicKey(verifier.context.getAssets());
                PublicKey publicKey = null;
                try {
                    // Flag 0 is Base64.DEFAULT. The decoded bytes must be an X.509 encoded public
                    // key for the algorithm named by getType().
                    byte[] decoded = Base64.decode(publicKeyBase64, 0);
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
                    KeyFactory keyFactory = KeyFactory.getInstance(verifier.getType());
                    publicKey = keyFactory.generatePublic(spec);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    e.printStackTrace();
                    // Key-loading failures are reported as an invalid license, not as a crypto
                    // error.
                    throw new InvalidLicenseException("Invalid license is provided.");
                }
                verifier.publicKey = publicKey;

                /*
                 * Split the given license to signature & data
                 */
                try {
                    JSONObject jsonObject = new JSONObject(licenseKey);
                    // The license must be a JSON object with a "signature" string. A missing field
                    // throws JSONException, which becomes InvalidLicenseException.
                    String signature = jsonObject.getString("signature");
                    // Removed before serializing, so data holds the remaining fields without the
                    // signature.
                    jsonObject.remove("signature");
                    String data = jsonObject.toString();

                    verifier.signature = signature;
                    verifier.data = data;

                    /*
                     * Verify license from the given information
                     */
                    verifier.verify(jsonObject);
                    // Reached only if verify returns without throwing.
                    verifier.verified = true;
                } catch (JSONException e) {
                    throw new InvalidLicenseException("Invalid license is provided.");
                }
            }
        } else {
            throw new LicenseNotProvidedException("License is not provided.");
        }
    }

    /**
     * Start scanning for new Pivo devices
     */
    public void scan() {
        rotatorController.connect();
    }

    /**
     * Connect to the given {@link PivoDevice} & start listening to it's events
     *
     * @param device The given {@link PivoDevice}
     */
    public void connectTo(PivoDevice device) {
        // Connects only when the controller reports connected. Otherwise it only logs an error.
        if (((PivoBleController) rotatorController).isConnected()) {
            PivoBleController pivoBleController = (PivoBleController) rotatorController;
            String macAddress = device.getMacAddress();
            pivoBleController.macAddress = macAddress;
            pivoBleController.device = pivoBleController.getBleClient().getBleDevice(macAddress);
            pivoBleController.connectionReceived = false;
            // brake also backs stopScan and disconnect. Calling it first ends any scan or link
            // before connectToDevice starts the new one.
            pivoBleController.brake();
            pivoBleController.connectToDevice();
        } else {
            Log.e("PivoBasicSDK", "******************* Exception: Invalid license is provided. *********************");
        }
    }

    /**
     * Stop scanning for Pivo devices
     */
    public void stopScan() {
        PivoBleController pivoBleController = (PivoBleController) rotatorController;
        pivoBleController.brake();
    }

    /**
     * Sets the speed for moving to right/left
     * {@code speedInSecondsPerRound} Pivo rotating speed in seconds per round.
     *                             Use {@link #getSupportedSpeedsInSecondsPerRound()} to get supported speeds
     */
    public void setSpeedBySecondsPerRound(int speedInSecondsPerRound) {
        PivoBleController pivoBleController = (PivoBleController) rotatorController;
        // Without a rotator nothing is sent and a connection failure is posted.
        if (pivoBleController.rotator == null) {
            Log.e("PivoBasicSDK", "There is no connected rotator");
            pivoBleController.postConnectionFailure();
        } else {
            if (pivoBleController.rotator.isSupportedSpeed(speedInSecondsPerRound)) {

                CommandBuilder rotator = pivoBleController.rotator;
                // Stored before the command is built, even when no real command ends up being
                // sent.
                rotator.speed = speedInSecondsPerRound;
                byte[] speedCommand;
                if (rotator.version.isV0()) {
                    // Cloned so the shared template in rotator.lastCommand stays unchanged. Byte 2
                    // selects the command and byte 3 carries the encoded speed.
                    speedCommand = rotator.lastCommand.clone();
                    speedCommand[2] = 6;
                    speedCommand[3] = rotator.encodeSpeed(speedInSecondsPerRound);
                } else if (rotator.version.isAboveV0()) {
                    if (rotator.contains(rotator.getExtendedSpeeds(), speedInSecondsPerRound)) {
                        speedCommand = rotator.lastCommand.clone();
                        speedCommand[2] = 6;
                        speedCommand[3] = rotator.encodeSpeed(speedInSecondsPerRound);
                    } else if (rotator.contains(rotator.getAllSpeeds(), speedInSecondsPerRound)) {
                        // Speeds found only in the full list go out with byte 2 set to 16 and half
                        // the value, e.g. 600 is encoded as 300. Integer division drops an odd
                        // remainder.
                        int halfSpeed = speedInSecondsPerRound / 2;
                        speedCommand = rotator.lastCommand.clone();
                        speedCommand[2] = 16;
                        speedCommand[3] = rotator.toHexByte(halfSpeed);
                    } else {
                        // An unmatched speed resets the stored speed to 10 and sends an empty
                        // command.
                        rotator.speed = 10;
                        speedCommand = new byte[0];
                    }
                } else {
                    // With an unrecognized version an empty command is passed to sendCommand.
                    speedCommand = new byte[0];
                }
                pivoBleController.sendCommand(speedCommand);
            } else {
                Log.e("PivoBasicSDK", "The given speed is not supported, please call to " +
                        "get supported speeds from getSupportedSpeedsInSecondsPerRound()");
            }
        }
    }

    /**
     * Get All supported speeds in seconds per round.
     *
     * @return The supported Pivo rotating speed in seconds per round.
     */
    public int[] getSupportedSpeedsInSecondsPerRound() {
        PivoBleController pivoBleController = (PivoBleController) rotatorController;
        // An empty array is returned when no rotator is connected or its version is neither 0 nor
        // above 0.
        int[] speeds = new int[0];
        if (pivoBleController.rotator == null) {
            Log.e("PivoBasicSDK", "There is no connected rotator");
            pivoBleController.postConnectionFailure();
            return speeds;
        } else {
            if (pivoBleController.rotator.version.isV0()) {
                return pivoBleController.rotator.getBaseSpeeds();
            }

            if (pivoBleController.rotator.version.isAboveV0()) {
                return pivoBleController.rotator.getAllSpeeds();
            }
        }
        return speeds;
    }

    /**
     * Get Supported speeds in seconds per round.
     *
     * @return The supported Pivo rotating speed in seconds per round.
     */
    public int[] getSupportedSpeedsByRemoteInSecondsPerRound() {
        PivoBleController pivoBleController = (PivoBleController) rotatorController;
        int[] speeds = new int[0];
        if (pivoBleController.rotator == null) {
            Log.e("PivoBasicSDK", "There is no connected rotator");
            pivoBleController.postConnectionFailure();
            return speeds;
        } else {
            if (pivoBleController.rotator.version.isV0()) {
                // Version 0 lists a fixed set of 11 speeds for the remote, from 10 to 3600 seconds
                // per round.
                speeds = new int[11];
                speeds[0] = 10;
                speeds[1] = 20;
                speeds[2] = 30;
                speeds[3] = 50;
                speeds[4] = 60;
                speeds[5] = 120;
                speeds[6] = 300;
                speeds[7] = 600;
                speeds[8] = 1200;
                speeds[9] = 1800;
                speeds[10] = 3600;
                return speeds;
            }
            if (pivoBleController.rotator.version.isAboveV0()) {
                return pivoBleController.rotator.getExtendedSpeeds();
            }
        }
        return speeds;
    }

    /**
     * Disconnect to the connected Pivo device
     */
    public void disconnect() {
        rotatorController.brake();
    }

    /**
     * Turn left the given {@code degreesCount}
     *
     * @param degreesCount The number of degrees to rotate
     */
    public void turnLeft(int degreesCount) {
        ((PivoBleController) rotatorController).rotateTo(degreesCount, Direction.LEFT);
    }

    /**
     * Turn left the given {@code degreesCount}
     *
     * @param degreesCount The number of degrees to rotate
     * @param round The number of rounds
     */
    public void turnLeft(int degreesCount, int round) {
        ((PivoBleController) rotatorController).rotate(degreesCount, Direction.LEFT, round);
    }

    /**
     * Turn right the given {@code degreesCount}
     *
     * @param degreesCount The number of degrees to rotate
     */
    public void turnRight(int degreesCount) {
        ((PivoBleController) rotatorController).rotateTo(degreesCount, Direction.RIGHT);
    }

    /**
     * Turn right the given {@code degreesCount}
     *
     * @param degreesCount The number of degrees to rotate
     * @param round The number of rounds
     */
    public void turnRight(int degreesCount, int round) {
        ((PivoBleController) rotatorController).rotate(degreesCount, Direction.RIGHT, round);
    }

    /**
     * Turn right continuously
     *
     */
    public void turnRightContinuously() {
        ((PivoBleController) rotatorController).rotateTo(-1, Direction.RIGHT);
    }

    /**
     * Turn right continuously with the given speed
     *
     * @param speedInSecondsPerRound  Pivo rotating speed in seconds per round.
     *                            Use {@link #getSupportedSpeedsInSecondsPerRound()} to get supported speeds
     */
    public void turnRightContinuously(int speedInSecondsPerRound) {
        // Turning right continuously at a given speed maps to moveBackward.
        rotatorController.moveBackward(speedInSecondsPerRound);
    }

    /**
     * Turn left continuously
     *
     */
    public void turnLeftContinuously() {
        ((PivoBleController) rotatorController).rotateTo(-1, Direction.LEFT);
    }

    /**
     * Turn left continuously with the given speed
     *
     * @param speedInSecondsPerRound  Pivo rotating speed in seconds per round.
     *                            Use {@link #getSupportedSpeedsInSecondsPerRound()} to get supported speeds
     */
    public void turnLeftContinuously(int speedInSecondsPerRound) {
        // Turning left continuously at a given speed maps to moveForward.
        rotatorController.moveForward(speedInSecondsPerRound);
    }

    /**
     * Request the battery level from Pivo
     *
     */
    public void requestBatteryLevel() {
        // The battery level request is issued through calibrate().
        rotatorController.calibrate();
    }

    /**
     * Stop the rotation
     *
     */
    public void stop() {
        rotatorController.stop();
    }


    /**
     * Change the given Pivo name
     *
     * @param name The new Pivo name
     */
    public void changeName(String name) {
        PivoBleController pivoBleController = (PivoBleController) rotatorController;
        // Does nothing, without logging, unless a rotator is present, the controller is ready and
        // a connection exists.
        if ((pivoBleController.rotator != null) &&
                (pivoBleController.isReady()) &&
                (pivoBleController.connectionObservable != null)) {
            // Five header bytes followed by one byte per char, e.g. "Pivo" gives a 9-byte command.
            // Casting keeps only the low 8 bits, so chars above 255 are cut down and lengths above
            // 127 no longer fit byte 3 as a positive value. A null name throws
            // NullPointerException.
            int length = name.length();
            byte[] command = new byte[length + 5];
            command[0] = 5;
            command[1] = -81;
            command[2] = 127;
            command[3] = (byte) length;
            command[4] = 0;
            for (int i = 0; i < name.length(); i++) {
                command[i + 5] = (byte) name.charAt(i);
            }
            pivoBleController.sendCommand(command);
        }
    }

    /**
     * Check if there is Pivo connected
     *
     * @return {@code true} if the device is connected, {@code false} otherwise
     */
    public boolean isPivoConnected() {
        return rotatorController.isReady();
    }

    /**
     * Get the connected device version.
     * In case of there is no connected device, it will return "UNKNOWN"
     *
     * @return The connected device version, "UNKNOWN" if not connected
     */
    public String getPivoVersion() {
        PivoBleController pivoBleController = (PivoBleController) rotatorController;
        if (pivoBleController.rotator == null) {
            Log.e("PivoBasicSDK", "There is no connected rotator");
            pivoBleController.postConnectionFailure();
            return "UNKNOWN";
        }
        int version = pivoBleController.rotator.version.getVersion();
        // e.g. version 2 gives "VERSION_2".
        return "VERSION_" + version;
    }

    /**
     * Get the connected device version.
     *
     * @return The connected device version
     */
    public Version getVersion() {
        return rotatorController.getVersion();
    }

    /**
     * Request the MAC address of the connected rotator
     *
     */
    public void getMacAddress() {
        PivoBleController pivoBleController = (PivoBleController) rotatorController;
        if (pivoBleController.rotator == null) {
            Log.e("PivoBasicSDK", "There is no connected rotator");
            pivoBleController.postConnectionFailure();
            return;
        } else {
            // Versions below 5 only log here, and the command is still sent.
            if (pivoBleController.getVersion().getVersion() < 5) {
                Log.e("PivoBasicSDK", "There is no connected rotator");
            }
        }
        CommandBuilder rotator = pivoBleController.rotator;
        byte[] command = new byte[6];
        command[0] = 5;
        command[1] = -81;
        command[2] = 27;
        command[3] = 0;
        command[4] = 0;
        command[5] = 0;
        // Replaces rotator.lastCommand, which setSpeedBySecondsPerRound clones as its template, so
        // later speed commands start from these six bytes with bytes 2 and 3 overwritten.
        rotator.lastCommand = command;
        pivoBleController.sendCommand(command);
    }

    /**
     * Get the supported tracking modes
     *
     * @return The supported tracking modes as a String array
     */
    public String[] getSupportedTrackingModes() {
        // A fixed list that does not depend on the connected device.
        return new String[]{"Action", "Person", "Horse"};
    }

    /**
     * Start tracking the given {@code boundingBox} object
     *
     * @param metadata  The frame metadata of the given {@code image}
     * @param boundingBox  Bounding Box "The rectangular selection that represent the object that you want to track"
     * @param image  The image that is used in tracking
     * @param sensitivity  {@link PivoSensitivity} value which defines the speed of the rotator
     * @param listener  {@link ITrackingListener} to dispatch tracking information, tracking info is in form of
     *                  x, y, width, height, previewWidth, previewHeight
     *
     */
    public void startActionTracking(FrameMetadata metadata,
                                    Rect boundingBox,
                                    Image image,
                                    PivoSensitivity sensitivity,
                                    ITrackingListener listener) {
        // Any null argument logs and returns before any state is changed.
        if (image == null || boundingBox == null || listener == null || metadata == null || sensitivity == null) {
            Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
            return;
        }
        // Ordinal 0 maps to NONE, 1 to NORMAL, 2 to SLOW and 3 to FAST, so this depends on the
        // declaration order of PivoSensitivity. Other ordinals keep the previous mode.
        switch (sensitivity.ordinal()) {
            case 0:
                sensitivityMode = DriveMode.NONE;
                break;
            case 1:
                sensitivityMode = DriveMode.NORMAL;
                break;
            case 2:
                sensitivityMode = DriveMode.SLOW;
                break;
            case 3:
                sensitivityMode = DriveMode.FAST;
                break;
            default:
                break;
        }
        // Set the frame metadata reference to be accessed in internal callbacks
        frameMetadata = metadata;
        // Set the tracking listener reference to be accessed in internal callbacks
        // Outer listener is a layer between the user and inner handled callback
        outListener = listener;
        // Metadata and listener are stored even when not connected, but the session is only
        // restarted when connected.
        if (rotatorController.isConnected()) {
            // Restart the tracking session for the given bounding box and frame metadata
            TrackingSession session = (TrackingSession) trackingController;
            // Stops the previous loop before its fields are replaced.
            session.stopTracking();
            session.trackingType = Tracking.ACTION;
            session.frameMetadata = metadata;
            session.boundingBox = boundingBox;
            // Flags reset so the new loop treats the session as not yet initialized for this
            // bounding box.
            session.needsInit = true;
            session.initialized = false;
            session.trackingLoop = session.new TrackingLoop();
            session.trackingThread = new Thread(session.trackingLoop);
            // Marked running before start, so the flag is already set when the thread first runs.
            session.trackingLoop.setRunning(true);
            session.trackingThread.start();
            session.setListener(mListener);
            // The image is only null-checked here and then closed, and only when connected. The
            // caller must not use it after this call.
            image.close();
        }
    }

    /**
     * Start tracking the given {@code boundingBox} object
     *
     * @param metadata  The frame metadata of the given {@code image}
     * @param boundingBox  Bounding Box "The rectangular selection that represent the object that you want to track"
     * @param image  The image that is used in tracking
     * @param sensitivity  {@link PivoSensitivity} value which defines the speed of the rotator
     * @param listener  {@link ITrackingListener} to dispatch tracking information, tracking info is in form of
     *                  x, y, width, height, previewWidth, previewHeight
     *
     */
    public void startActionTracking(FrameMetadata metadata,
                                    Rect boundingBox,
                                    byte[] image,
                                    PivoSensitivity sensitivity,
                                    ITrackingListener listener) {
        if (image == null || boundingBox == null || listener == null || metadata == null || sensitivity == null) {
            Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity.ordinal()) {
            case 0:
                sensitivityMode = DriveMode.NONE;
                break;
            case 1:
                sensitivityMode = DriveMode.NORMAL;
                break;
            case 2:
                sensitivityMode = DriveMode.SLOW;
                break;
            case 3:
                sensitivityMode = DriveMode.FAST;
                break;
            default:
                break;
        }
        // Set the frame metadata reference to be accessed in internal callbacks
        frameMetadata = metadata;
        // Set the tracking listener reference to be accessed in internal callbacks
        // Outer listener is a layer between the user and inner handled callback
        outListener = listener;
        if (rotatorController.isConnected()) {
            // Restart the tracking session for the given bounding box and frame metadata
            TrackingSession session = (TrackingSession) trackingController;
            session.stopTracking();
            session.trackingType = Tracking.ACTION;
            session.frameMetadata = metadata;
            session.boundingBox = boundingBox;
            session.needsInit = true;
            session.initialized = false;
            session.trackingLoop = session.new TrackingLoop();
            session.trackingThread = new Thread(session.trackingLoop);
            session.trackingLoop.setRunning(true);
            session.trackingThread.start();
            session.setListener(mListener);
        }
    }

    /**
     * Start Person tracking
     *
     * @param metadata  The frame metadata of the given {@code image}
     * @param image  The image that is used in tracking
     * @param sensitivity  {@link PivoSensitivity} value which defines the speed of the rotator
     * @param listener  {@link ITrackingListener} to dispatch tracking information, tracking info is in form of
     *                  x, y, width, height, previewWidth, previewHeight
     *
     */
    public void starPersonTracking(FrameMetadata metadata,
                                   Image image,
                                   PivoSensitivity sensitivity,
                                   ITrackingListener listener) {
        if (image == null || metadata == null || listener == null || sensitivity == null) {
            Log.e(TAG, "starPersonTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity.ordinal()) {
            case 0:
                sensitivityMode = DriveMode.NONE;
                break;
            case 1:
                sensitivityMode = DriveMode.NORMAL;
                break;
            case 2:
                sensitivityMode = DriveMode.SLOW;
                break;
            case 3:
                sensitivityMode = DriveMode.FAST;
                break;
            default:
                break;
        }
        frameMetadata = metadata;
        // Set the tracking listener reference to be accessed in internal callbacks
        // Outer listener is a layer between the user and inner handled callback
        outListener = listener;
        if (rotatorController.isConnected()) {
            // Restart the tracking session with a dedicated inference thread
            TrackingSession session = (TrackingSession) trackingController;
            // Other blocks synchronized on the session cannot run while the thread, handler and
            // listener are being replaced.
            synchronized (session) {
                session.stopTracking();
                session.trackingType = Tracking.PERSON;
                session.frameMetadata = metadata;
                (session.inferenceThread = new HandlerThread("inference")).start();
                // A new inference HandlerThread is created on every start. It is started first
                // because getLooper waits for the looper of a started thread.
                session.inferenceHandler = new Handler(session.inferenceThread.getLooper());
                session.trackingLoop = session.new TrackingLoop();
                session.trackingThread = new Thread(session.trackingLoop);
                session.trackingLoop.setRunning(true);
                session.trackingThread.start();
                // configure and setListener run after the loop thread has started, and
                // startInference comes last.
                session.configure(metadata);
                session.setListener(mListener);
                session.startInference();
                image.close();
            }
        }
    }

    /**
     * Start Person tracking
     *
     * @param metadata  The frame metadata of the given {@code image}
     * @param image  The image that is used in tracking
     * @param sensitivity  {@link PivoSensitivity} value which defines the speed of the rotator
     * @param listener  {@link ITrackingListener} to dispatch tracking information, tracking info is in form of
     *                  x, y, width, height, previewWidth, previewHeight
     *
     */
    public void starPersonTracking(FrameMetadata metadata,
                                   byte[] image,
                                   PivoSensitivity sensitivity,
                                   ITrackingListener listener) {
        if (image == null || metadata == null || listener == null || sensitivity == null) {
            Log.e(TAG, "starPersonTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity.ordinal()) {
            case 0:
                sensitivityMode = DriveMode.NONE;
                break;
            case 1:
                sensitivityMode = DriveMode.NORMAL;
                break;
            case 2:
                sensitivityMode = DriveMode.SLOW;
                break;
            case 3:
                sensitivityMode = DriveMode.FAST;
                break;
            default:
                break;
        }
        frameMetadata = metadata;
        // Set the tracking listener reference to be accessed in internal callbacks
        // Outer listener is a layer between the user and inner handled callback
        outListener = listener;
        if (rotatorController.isConnected()) {
            // Restart the tracking session with a dedicated inference thread
            TrackingSession session = (TrackingSession) trackingController;
            synchronized (session) {
                session.stopTracking();
                session.trackingType = Tracking.PERSON;
                session.frameMetadata = metadata;
                (session.inferenceThread = new HandlerThread("inference")).start();
                session.inferenceHandler = new Handler(session.inferenceThread.getLooper());
                session.trackingLoop = session.new TrackingLoop();
                session.trackingThread = new Thread(session.trackingLoop);
                session.trackingLoop.setRunning(true);
                session.trackingThread.start();
                session.configure(metadata);
                session.setListener(mListener);
                session.startInference();
            }
        }
    }

    /**
     * Start Horse tracking
     *
     * @param metadata  The frame metadata of the given {@code image}
     * @param image  The image that is used in tracking
     * @param sensitivity  {@link PivoSensitivity} value which defines the speed of the rotator
     * @param listener  {@link ITrackingListener} to dispatch tracking information, tracking info is in form of
     *                  x, y, width, height, previewWidth, previewHeight
     *
     */
    public void startHorseTracking(FrameMetadata metadata,
                                   Image image,
                                   PivoSensitivity sensitivity,
                                   ITrackingListener listener) {

        if (image == null || listener == null || metadata == null || sensitivity == null) {
            Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity.ordinal()) {
            case 0:
                sensitivityMode = DriveMode.NONE;
                break;
            case 1:
                sensitivityMode = DriveMode.NORMAL;
                break;
            case 2:
                sensitivityMode = DriveMode.SLOW;
                break;
            case 3:
                sensitivityMode = DriveMode.FAST;
                break;
            default:
                break;
        }
        frameMetadata = metadata;
        // Set the tracking listener reference to be accessed in internal callbacks
        // Outer listener is a layer between the user and inner handled callback
        outListener = listener;
        if (rotatorController.isConnected()) {
            // Restart the tracking session with a dedicated inference thread
            TrackingSession session = (TrackingSession) trackingController;
            synchronized (session) {
                session.stopTracking();
                session.trackingType = Tracking.HORSE;
                session.frameMetadata = metadata;
                (session.inferenceThread = new HandlerThread("inference")).start();
                session.inferenceHandler = new Handler(session.inferenceThread.getLooper());
                session.trackingLoop = session.new TrackingLoop();
                session.trackingThread = new Thread(session.trackingLoop);
                session.trackingLoop.setRunning(true);
                session.trackingThread.start();
                session.configure(metadata);
                session.setListener(mListener);
                session.startInference();
                image.close();
            }
        }
    }

    /**
     * Start Horse tracking
     *
     * @param metadata  The frame metadata of the given {@code image}
     * @param image  The image that is used in tracking
     * @param sensitivity  {@link PivoSensitivity} value which defines the speed of the rotator
     * @param listener  {@link ITrackingListener} to dispatch tracking information, tracking info is in form of
     *                  x, y, width, height, previewWidth, previewHeight
     *
     */
    public void startHorseTracking(FrameMetadata metadata,
                                   byte[] image,
                                   PivoSensitivity sensitivity,
                                   ITrackingListener listener) {

        if (image == null || listener == null || metadata == null || sensitivity == null) {
            Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity.ordinal()) {
            case 0:
                sensitivityMode = DriveMode.NONE;
                break;
            case 1:
                sensitivityMode = DriveMode.NORMAL;
                break;
            case 2:
                sensitivityMode = DriveMode.SLOW;
                break;
            case 3:
                sensitivityMode = DriveMode.FAST;
                break;
            default:
                break;
        }
        frameMetadata = metadata;
        // Set the tracking listener reference to be accessed in internal callbacks
        // Outer listener is a layer between the user and inner handled callback
        outListener = listener;
        if (rotatorController.isConnected()) {
            // Restart the tracking session with a dedicated inference thread
            TrackingSession session = (TrackingSession) trackingController;
            session.stopTracking();
            session.trackingType = Tracking.HORSE;
            session.frameMetadata = metadata;
            (session.inferenceThread = new HandlerThread("inference")).start();
            session.inferenceHandler = new Handler(session.inferenceThread.getLooper());
            session.trackingLoop = session.new TrackingLoop();
            session.trackingThread = new Thread(session.trackingLoop);
            session.trackingLoop.setRunning(true);
            session.trackingThread.start();
            session.configure(metadata);
            session.setListener(mListener);
            session.startInference();
        }
    }

    /**
     * Stop Tracking
     *
     */
    public void stopTracking() {
        ((TrackingSession) trackingController).stopTracking();
    }

    /**
     * Updating the tracking frame
     *
     * @param image  The frame used in tracking
     * @param metadata  The frame metadata
     *
     */
    public void updateTrackingFrame(Image image, FrameMetadata metadata) {
        // A null image is logged and ignored.
        if (image == null) {
            Log.e(TAG, "updateTrackingFrame()-> Image object is null");
            return;
        }
        // Frames are dropped while not connected. frameMetadata is replaced so the next callback
        // steers with this frame's rotation and orientation.
        if (rotatorController.isConnected()) {
            frameMetadata = metadata;
            ((TrackingSession) trackingController).updateFrame(image, metadata);
        }
    }

    /**
     * Updating the tracking frame
     *
     * @param image  The frame used in tracking
     * @param metadata  The frame metadata
     *
     */
    public void updateTrackingFrame(byte[] image, FrameMetadata metadata) {
        if (image == null) {
            Log.e(TAG, "updateTrackingFrame()-> Image object is null");
            return;
        }
        if (rotatorController.isConnected()) {
            frameMetadata = metadata;
            ((TrackingSession) trackingController).updateFrame(image, metadata);
        }
    }
}
