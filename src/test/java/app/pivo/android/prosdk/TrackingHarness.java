/*
 * Adds tracking on top of a connected rotator. Reflection reaches the SDK's private
 * TrackingSession and its internal listener. With them a test can start action or detection
 * tracking the way the start calls do after their licence check. startAction and startDetection
 * replace the session's loop thread; detection also starts an inference HandlerThread. feed then
 * pushes one NV21 frame and waits for the next report, and stopSession ends the session after each
 * test.
 */
package app.pivo.android.prosdk;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import app.pivo.android.prosdk.drive.TrackingSession;
import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.tracking.Tracking;
import app.pivo.android.prosdk.util.ITrackingListener;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;

/**
 * Starts tracking just behind the licence check: the start call stores its arguments, then the
 * test does what the checked body does with the SDK's own session and internal listener.
 */
public abstract class TrackingHarness extends RotatorHarness {

    /**
     * These sizes are used for every scene and for the FrameMetadata; 160 by 120 gives a
     * 19200-byte luma plane.
     */
    static final int WIDTH = 160;
    static final int HEIGHT = 120;
    /**
     * This one instance is what onClear adds, and tests compare with assertSame, so reports must
     * hold this very object.
     */
    static final Rect CLEAR = new Rect(-1, -1, -1, -1);

    /** Landscape frames whose parity turns the rotator after x. */
    final FrameMetadata metadata = new FrameMetadata(WIDTH, HEIGHT, 1, false, false);
    /** What the app's listener was told, CLEAR for onClear. */
    final List<Rect> reports = new CopyOnWriteArrayList<>();
    /**
     * Rects from the other onTracking overload are kept apart so they don't shift the indexes that
     * tests read in reports.
     */
    final List<Rect> trackingInfos = new CopyOnWriteArrayList<>();
    final ITrackingListener listener = new ITrackingListener() {
        @Override
        public void onTracking(int x, int y, int width, int height, int previewWidth, int previewHeight) {
            reports.add(new Rect(x, y, x + width, y + height));
        }

        @Override
        public void onTracking(Rect trackingInfo) {
            trackingInfos.add(trackingInfo);
        }

        @Override
        public void onClear() {
            reports.add(CLEAR);
        }
    };
    TrackingSession session;

    @After
    public void stopSession() {
        if (session != null) {
            session.stopTracking();
        }
    }

    /**
     * Reads a private field of PivoProSdk from this test's sdk; a renamed field shows up as
     * NoSuchFieldException.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field field = PivoProSdk.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sdk);
    }

    /** startActionTracking's checked body. */
    void startAction(Rect boundingBox) throws ReflectiveOperationException {
        session = (TrackingSession) field("trackingController");
        // The session's previous run is stopped before its loop and thread are replaced.
        session.stopTracking();
        session.trackingType = Tracking.ACTION;
        session.frameMetadata = metadata;
        session.boundingBox = boundingBox;
        session.needsInit = true;
        session.initialized = false;
        session.trackingLoop = session.new TrackingLoop();
        // All session fields are assigned before the thread starts; Thread.start makes them
        // visible to the new thread.
        session.trackingThread = new Thread(session.trackingLoop);
        session.trackingLoop.setRunning(true);
        session.trackingThread.start();
        // The SDK's internal listener is set, not the test's, so reports reach the test's listener
        // only by way of the SDK.
        session.setListener((ITrackingListener) field("mListener"));
    }

    /** The checked body of starPersonTracking and startHorseTracking. */
    void startDetection(Tracking type) throws ReflectiveOperationException {
        session = (TrackingSession) field("trackingController");
        session.stopTracking();
        session.trackingType = type;
        session.frameMetadata = metadata;
        (session.inferenceThread = new HandlerThread("inference")).start();
        session.inferenceHandler = new Handler(session.inferenceThread.getLooper());
        session.trackingLoop = session.new TrackingLoop();
        session.trackingThread = new Thread(session.trackingLoop);
        session.trackingLoop.setRunning(true);
        session.trackingThread.start();
        session.configure(metadata);
        session.setListener((ITrackingListener) field("mListener"));
        session.startInference();
    }

    /** A dark NV21 scene with a bright box at (x, y), or none when width is 0. */
    static byte[] scene(int x, int y, int width, int height) {
        // NV21 is WIDTH × HEIGHT luma bytes followed by interleaved chroma at quarter resolution:
        // 19200 + 9600 = 28800 bytes here.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 20);
        // A chroma of 128 is neutral, so the scene is grey: luma 20 for the background and 230 for
        // the box.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        // Nothing is clipped: x + width must not pass WIDTH and y + height must not pass HEIGHT,
        // or the fill runs into the next row or the chroma plane.
        for (int row = y; row < y + height; row++) {
            Arrays.fill(nv21, row * WIDTH + x, row * WIDTH + x + width, (byte) 230);
        }
        return nv21;
    }

    /** Hands a frame to the session as updateTrackingFrame does, and waits for its report. */
    Rect feed(byte[] frame) {
        // The index is taken before the frame goes in, so the report returned is the first one
        // added after this call.
        int before = reports.size();
        session.updateFrame(frame, metadata);
        // With a zero step the looper clock stays put; the report depends on the tracking and
        // inference threads posting their work.
        idleUntil("tracking report", () -> reports.size() > before);
        return reports.get(before);
    }
}
