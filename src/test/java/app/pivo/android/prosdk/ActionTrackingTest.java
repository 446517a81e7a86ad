/*
 * Drives ACTION tracking end to end through TrackingHarness. Each test connects a stub rotator,
 * starts tracking on a synthetic scene, feeds frames, and checks both the reported boxes and the
 * commands the rotator receives. Frames are 160 pixels wide, so a 24-wide box at x 68 is centred
 * at 80.
 */
package app.pivo.android.prosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import app.pivo.android.prosdk.events.PivoEvent;
import app.pivo.android.prosdk.stubs.StubCamera;
import app.pivo.android.prosdk.util.Direction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionTrackingTest extends TrackingHarness {

    @Test
    public void theBoxIsFollowedAndTheRotatorTurnsUntilItIsCentred() throws Exception {
        connect(0, 0);
        sdk.startActionTracking(metadata, new Rect(20, 48, 44, 72), scene(20, 48, 24, 24),
                PivoSensitivity.NORMAL, listener);
        startAction(new Rect(20, 48, 44, 72));

        // The first frame only captures the template, so it reports the chosen box unchanged.
        assertEquals(new Rect(20, 48, 44, 72), feed(scene(20, 48, 24, 24)));
        assertEquals(new Rect(20, 48, 44, 72), trackingInfos.get(0));
        // left of the centre, not mirrored: Navigator turns the rotator right at a V0 level
        idleUntil("turning", () -> rotator.direction == Direction.RIGHT && !rotator.stopped);
        assertTrue(rotator.speedCode >= 0x11 && rotator.speedCode <= 0x18);
        // Steps of 6 pixels stay inside the search radius of 12 for a 24-pixel box, so every step
        // is found. The last box, from 68 to 92, is centred at x 80.
        for (int x = 26; x <= 68; x += 6) {
            assertEquals(new Rect(x, 50, x + 24, 74), feed(scene(x, 50, 24, 24)));
        }
        // centred at x 80
        idleUntil("stopped", () -> rotator.stopped);

        // An empty scene has no place within the match error limit, so the session clears.
        assertSame(CLEAR, feed(scene(0, 0, 0, 0)));

        sdk.stopTracking();
        int reported = reports.size();
        // Fed straight to the session after stopTracking: the loop has ended, so the report count
        // must not change within 300 ms.
        session.updateFrame(scene(68, 50, 24, 24), metadata);
        Thread.sleep(300);
        assertEquals(reported, reports.size());
    }

    @Test
    public void imageFramesAreTrackedAndAnAboveV0RotatorGetsItsSpeed() throws Exception {
        connect(1, 1);
        sdk.startActionTracking(metadata, new Rect(100, 40, 130, 70),
                StubCamera.frame(WIDTH, HEIGHT, scene(100, 40, 30, 30)), PivoSensitivity.FAST, listener);
        startAction(new Rect(100, 40, 130, 70));
        // Steps of 8, at 100, 108, 116 and 124, stay within the search radius of 15 for a 30-pixel
        // box.
        for (int x = 100; x <= 124; x += 8) {
            int left = x;
            int before = reports.size();
            session.updateFrame(StubCamera.frame(WIDTH, HEIGHT, scene(x, 40, 30, 30)), metadata);
            idleUntil("report", () -> reports.size() > before);
            assertEquals(new Rect(left, 40, left + 30, 70), reports.get(before));
        }
        // right of the centre: left, at 180 / distance doubled, a speed that V1 encodes
        idleUntil("turning", () -> rotator.direction == Direction.LEFT);
        assertTrue(rotator.speedCode >= 0x11 && rotator.speedCode <= 0x21);
    }

    @Test
    public void anEvenStepFollowsXAcrossTheFrameWidth() throws Exception {
        // With an even rotation the rotator follows x across the frame width.
        metadata.rotation = 0;
        connect(0, 0);
        sdk.startActionTracking(metadata, new Rect(68, 48, 92, 72), scene(68, 48, 24, 24),
                PivoSensitivity.NORMAL, listener);
        startAction(new Rect(68, 48, 92, 72));
        awaitEvent(5, PivoEvent.BatteryChanged.class);
        // Commands are counted after the battery event, so received.get(sent) is the first command
        // sent after the frame is fed.
        int sent = rotator.received.size();
        assertEquals(new Rect(68, 48, 92, 72), feed(scene(68, 48, 24, 24)));
        awaitCommands(sent);
        // centred at x 80 of the 160-wide frame: the rotator is only stopped
        assertEquals(0, rotator.received.get(sent)[2]);
        assertNull(rotator.direction);
    }

    @Test
    public void withSensitivityNoneTheRotatorIsOnlyStopped() throws Exception {
        connect(0, 0);
        sdk.startActionTracking(metadata, new Rect(10, 10, 34, 34), scene(10, 10, 24, 24),
                PivoSensitivity.NONE, listener);
        startAction(new Rect(10, 10, 34, 34));
        awaitEvent(5, PivoEvent.BatteryChanged.class);
        int sent = rotator.received.size();
        assertEquals(new Rect(10, 10, 34, 34), feed(scene(10, 10, 24, 24)));
        awaitCommands(sent);
        assertEquals(0, rotator.received.get(sent)[2]);
        assertNull(rotator.direction);
        assertFalse(rotator.received.stream().anyMatch(c -> c[2] >= 33 && c[2] <= 40));
    }
}
