/*
 * Tests person detection through the SDK's own tracking session. Each test connects a V0 rotator
 * and fixes the class the Interpreter gives every scene. It then starts tracking with the test
 * listener, feeds synthetic NV21 scenes and compares each report with the box drawn. Person
 * tracking must report the box and turn the rotator, horse tracking must clear on a person, and
 * frames wrapped by StubCamera must be detected like raw bytes.
 */
package app.pivo.android.prosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import app.pivo.android.prosdk.stubs.StubCamera;
import app.pivo.android.prosdk.tracking.Tracking;
import app.pivo.android.prosdk.util.Direction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.Interpreter;

@RunWith(RobolectricTestRunner.class)
public class PersonTrackingTest extends TrackingHarness {

    /** Label indexes of the label map. */
    static final int PERSON = 0;

    /**
     * Each edge may be off by at most one pixel, so (21, 30, 40, 89) still matches (20, 30, 40,
     * 90); the failure message shows both rectangles.
     */
    private static void assertNear(Rect expected, Rect actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected.left - actual.left) <= 1
                && Math.abs(expected.top - actual.top) <= 1 && Math.abs(expected.right - actual.right) <= 1
                && Math.abs(expected.bottom - actual.bottom) <= 1);
    }

    @Test
    public void aPersonIsFollowedAndTheRotatorTurnsAfterIt() throws Exception {
        connect(0, 0);
        // From here on every scene is classified as PERSON, whatever it shows.
        Interpreter.sceneClass = PERSON;
        sdk.starPersonTracking(metadata, scene(20, 30, 20, 60), PivoSensitivity.NORMAL, listener);
        startDetection(Tracking.PERSON);
        // scene(20, 30, 20, 60) lights rows 30 to 89 and columns 20 to 39, which is Rect(20, 30,
        // 40, 90).
        assertNear(new Rect(20, 30, 40, 90), feed(scene(20, 30, 20, 60)));
        idleUntil("turning", () -> rotator.direction == Direction.RIGHT && !rotator.stopped);
        // The box moves right 10 pixels per frame. At x 70 its centre is at 80, half of WIDTH, and
        // after that the rotator is expected to stop.
        for (int x = 30; x <= 70; x += 10) {
            assertNear(new Rect(x, 30, x + 20, 90), feed(scene(x, 30, 20, 60)));
        }
        idleUntil("stopped", () -> rotator.stopped);
    }

    @Test
    public void horseTrackingIgnoresAPerson() throws Exception {
        connect(0, 0);
        Interpreter.sceneClass = PERSON;
        sdk.startHorseTracking(metadata, scene(20, 30, 20, 60), PivoSensitivity.NORMAL, listener);
        startDetection(Tracking.HORSE);
        // The only class seen is PERSON, which horse tracking must not follow, so the report must
        // be the CLEAR marker itself; that is why assertSame is used.
        assertSame(CLEAR, feed(scene(20, 30, 20, 60)));
    }

    @Test
    public void imageFramesAreDetected() throws Exception {
        connect(0, 0);
        Interpreter.sceneClass = PERSON;
        sdk.starPersonTracking(metadata, StubCamera.frame(WIDTH, HEIGHT, scene(100, 20, 20, 60)),
                PivoSensitivity.SLOW, listener);
        startDetection(Tracking.PERSON);
        // This bypasses feed, which takes raw bytes, and passes an image frame instead; the report
        // read at index before is the first one added after this frame.
        int before = reports.size();
        session.updateFrame(StubCamera.frame(WIDTH, HEIGHT, scene(100, 20, 20, 60)), metadata);
        idleUntil("report", () -> reports.size() > before);
        assertNear(new Rect(100, 20, 120, 80), reports.get(before));
    }
}
