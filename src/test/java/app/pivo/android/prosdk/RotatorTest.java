/*
 * Drives the SDK's public rotator calls against the simulated rotator over Robolectric's Bluetooth
 * shadows. Each test connects with a given model and version and calls the SDK. It then pumps the
 * main looper until the rotator's recorded state or a published event changes, and asserts byte
 * values. Version 0 and versions above 1 are covered for turns, speeds, authentication, battery,
 * name, MAC address and remote buttons, and one test runs with no rotator at all.
 */
package app.pivo.android.prosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.pivo.android.prosdk.events.PivoEvent;
import app.pivo.android.prosdk.util.Direction;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotatorTest extends RotatorHarness {

    @Test
    public void scanFindsTheRotatorAndAV0ConnectionCompletesThenDisconnects() {
        connect(0, 0);
        PivoEvent.Scanning found = event(2, PivoEvent.Scanning.class);
        assertEquals("Pivo-Test", found.device.getName());
        assertEquals(MAC, found.device.getMacAddress());
        assertNotNull(event(0, PivoEvent.ConnectionComplete.class));
        // 87, checked below, is SimulatedRotator's initial battery level, so that event is the
        // reply to the first battery request.
        assertTrue(sdk.isPivoConnected());
        assertEquals("VERSION_0", sdk.getPivoVersion());
        assertTrue(sdk.getVersion().isV0());
        // the timer asks for the battery as soon as the connection completes
        assertEquals(87, awaitEvent(5, PivoEvent.BatteryChanged.class).level);

        sdk.disconnect();
        idleUntil("disconnected", () -> !sdk.isPivoConnected());
        // the next battery tick finds the link down and ends the timer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // hasCallbacks looks at the handler's queue, so this holds only if the battery tick
        // stopped rescheduling timerTask.
        assertFalse(controller.handler.hasCallbacks(controller.timerTask));
    }

    @Test
    public void v0TurnsStopsAndSetsItsSpeed() {
        connect(0, 0);
        // V0 offers 11 speeds; a version 2 rotator offers 261 in the test further down.
        assertEquals(11, sdk.getSupportedSpeedsInSecondsPerRound().length);

        // 90° at 10 s per round is expected to arrive as speed code 0x11 and angle byte 22, which
        // is 90 / 4 rounded down; later, 45° gives 11 and 360° gives 90.
        sdk.turnLeft(90, 10);
        idleUntil("turn left", () -> rotator.direction == Direction.LEFT);
        assertEquals(0x11, rotator.speedCode);
        assertEquals(22, rotator.angle);

        // A continuous turn carries angle 0; 20 s per round maps to speed code 0x12.
        sdk.turnRightContinuously(20);
        idleUntil("turn right", () -> rotator.direction == Direction.RIGHT);
        assertEquals(0x12, rotator.speedCode);
        assertEquals(0, rotator.angle);

        sdk.stop();
        idleUntil("stop", () -> rotator.stopped);

        // 30 s per round maps to speed code 0x13; the rotator records it from the speed command.
        sdk.setSpeedBySecondsPerRound(30);
        idleUntil("speed", () -> rotator.speedCode == 0x13);
        // turns without a speed take the one set
        sdk.turnLeft(45);
        idleUntil("turn left at the set speed", () -> rotator.direction == Direction.LEFT);
        assertEquals(0x13, rotator.speedCode);
        assertEquals(11, rotator.angle);
    }

    @Test
    public void unsupportedSpeedsAndNegativeAnglesSendNothing() {
        connect(0, 0);
        // Waiting for the first battery reply puts the connection's battery request in received
        // already, so sent counts it and the next command recorded comes from the calls below.
        awaitEvent(5, PivoEvent.BatteryChanged.class);
        int sent = rotator.received.size();
        sdk.turnLeft(90, 7200);   // above V0 only
        sdk.turnRight(90, 24);    // a secondary speed, above V0 only
        sdk.turnRight(-5, 10);
        sdk.turnLeft(-2);
        sdk.setSpeedBySecondsPerRound(24);
        // Only this call is valid. The first command after sent is expected to be 0x21, a right
        // turn in the stub's table, so none of the five calls above may send anything, including
        // the speed of 24.
        sdk.turnRight(90, 10);
        awaitCommands(sent);
        assertEquals(0x21, rotator.received.get(sent)[2]);
        assertEquals(Direction.RIGHT, rotator.direction);
    }

    @Test
    public void aboveV1AuthenticatesThenUsesExtendedAndSecondarySpeeds() {
        // Model 16, version 2: the connection must pass the authentication handshake before
        // ConnectionComplete is published.
        connect(16, 2);
        assertNotNull(event(0, PivoEvent.ConnectionComplete.class));
        assertTrue(rotator.authenticated);
        assertEquals("VERSION_2", sdk.getPivoVersion());
        assertEquals(261, sdk.getSupportedSpeedsInSecondsPerRound().length);
        assertEquals(17, sdk.getSupportedSpeedsByRemoteInSecondsPerRound().length);

        // 24 s per round is a secondary speed. It is expected as command 34, one of the stub's
        // right-turn codes, with speed code 12.
        sdk.turnRight(90, 24);
        idleUntil("secondary speed turn", () -> rotator.direction == Direction.RIGHT);
        assertEquals(34, rotator.received.get(rotator.received.size() - 1)[2]);
        assertEquals(12, rotator.speedCode);
        assertEquals(22, rotator.angle);

        // 7200 s per round is an extended speed with code 0x1c; 360° arrives as angle byte 90.
        sdk.turnLeft(360, 7200);
        idleUntil("extended speed turn", () -> rotator.direction == Direction.LEFT);
        assertEquals(0x1c, rotator.speedCode);
        assertEquals(90, rotator.angle);

        // Setting a speed uses two commands: 16 for the secondary 24 s (code 12) and 6 for the
        // extended 600 s (code 0x18). The stub stores both in speedCode.
        sdk.setSpeedBySecondsPerRound(24);
        idleUntil("secondary speed", () -> rotator.speedCode == 12);
        assertEquals(16, rotator.received.get(rotator.received.size() - 1)[2]);
        sdk.setSpeedBySecondsPerRound(600);
        idleUntil("extended speed", () -> rotator.speedCode == 0x18);
        assertEquals(6, rotator.received.get(rotator.received.size() - 1)[2]);
    }

    @Test
    public void failedAuthenticationDisconnects() {
        scanForRotator(16, 3);
        // Flipping the low bit of secretNum makes the rotator's code, and the answer it expects,
        // differ from what the library works out for version 3.
        rotator.secretNum ^= 1;
        startConnection();
        // First waits for the seed, command 111 with stage byte 0, so the later disconnect is
        // known to follow the handshake and not to come before it.
        idleUntil("authentication seed", Duration.ofMillis(100),
                () -> rotator.received.stream().anyMatch(c -> c[2] == 111 && c[3] == 0));
        // the rotator's code does not verify: the library disconnects
        idleUntil("disconnected", () -> !sdk.isPivoConnected());
        assertFalse(rotator.authenticated);
        assertNull(event(0, PivoEvent.ConnectionComplete.class));
    }

    @Test
    public void batteryNameAndMacAddressArePublished() {
        connect(1, 1);
        awaitEvent(5, PivoEvent.BatteryChanged.class);
        // Events are cleared so that awaitEvent finds the reply to this request, not the 87
        // recorded at connection.
        events.clear();
        rotator.battery = 42;
        sdk.requestBatteryLevel();
        assertEquals(42, awaitEvent(5, PivoEvent.BatteryChanged.class).level);

        // The stub takes the new name from the command bytes after the fifth; the library is
        // expected to publish it on channel 4.
        sdk.changeName("Desk");
        assertEquals("Desk", awaitEvent(4, PivoEvent.NameChanged.class).name);
        assertEquals("Desk", rotator.name);

        sdk.getMacAddress();
        // The rotator replies with its six address bytes; the expected string shows each byte as
        // two upper-case hex digits followed by a space.
        assertEquals("C0 FF EE 00 00 01 ", awaitEvent(6, PivoEvent.MacAddress.class).address);
    }

    @Test
    public void v0RemoteButtonsBecomeEvents() {
        connect(0, 0);
        // On V0, code 35 with flag 1 is expected to give RCLeft with state 1 and also
        // RCLeftPressed; code 0x14 gives RCSpeed with speed 50.
        rotator.press(1, 0, 35);
        assertEquals(1, awaitEvent(3, PivoEvent.RCLeft.class).state);
        awaitEvent(3, PivoEvent.RCLeftPressed.class);
        rotator.press(0, 0, 0x14);
        assertEquals(50, awaitEvent(3, PivoEvent.RCSpeed.class).speed);
    }

    @Test
    public void aboveV0RemoteButtonsBecomeEvents() {
        connect(1, 1);
        // Above V0 the same notification shape means other buttons: 83 is a continuous right turn,
        // and 0x1c with flag 1 is a speed-up to 7200 with state 1, the same code 7200 s per round
        // produced in the version 2 test. 0x21 is a speed-down to 86400.
        rotator.press(0, 0, 83);
        awaitEvent(3, PivoEvent.RCRightContinuous.class);
        rotator.press(1, 1, 0x1c);
        PivoEvent.RCSpeedUp up = awaitEvent(3, PivoEvent.RCSpeedUp.class);
        assertEquals(7200, up.speed);
        assertEquals(1, up.state);
        rotator.press(0, 0, 0x21);
        assertEquals(86400, awaitEvent(3, PivoEvent.RCSpeedDown.class).speed);
    }

    @Test
    public void withoutARotatorCommandsPublishAConnectionFailure() {
        // With nothing connected, stop must publish a ConnectionFailure on channel 1, and the
        // version must read UNKNOWN.
        sdk.stop();
        assertNotNull(event(1, PivoEvent.ConnectionFailure.class));
        assertEquals("UNKNOWN", sdk.getPivoVersion());
        assertFalse(sdk.isPivoConnected());
    }
}
