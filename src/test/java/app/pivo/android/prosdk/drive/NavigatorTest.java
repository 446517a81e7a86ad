/*
 * Checks how Navigator turns a subject's distance from a target into V0 speeds. It uses a Driver
 * that only records calls: a move as a signed speed, a stop as 0. Config's start and end indexes
 * choose the speed band, and each drive places a still subject at a new x on a 160-wide frame.
 */
package app.pivo.android.prosdk.drive;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import app.pivo.android.prosdk.util.PivoType;
import app.pivo.android.prosdk.util.Version;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

  /** What a V0 driver was told: a speed, or 0 for stop. */
  private final List<Integer> speeds = new ArrayList<>();

  /**
   * The driver is always connected and ready and reports a V0 version, so the Navigator takes its
   * V0 path.
   */
  private final Driver driver = new Driver() {
    @Override public void connect() { }
    @Override public boolean isConnected() { return true; }
    @Override public boolean isReady() { return true; }
    @Override public void stop() { speeds.add(0); }
    @Override public void moveForward(int speed) { speeds.add(speed); }
    @Override public void moveBackward(int speed) { speeds.add(-speed); }
    @Override public void brake() { }
    @Override public void calibrate() { }
    @Override public Version getVersion() { return new Version(0, PivoType.RED); }
  };

  /** A subject at x on a still 160-wide frame, target x 80: its distance is |x - 80| / 8. */
  private void driveTo(Navigator navigator, float x) {
    // lastPosition is set equal to the new position, so the subject has not moved between frames.
    navigator.lastPosition = new PointF(x, 60);
    navigator.driveTo(new PointF(x, 60), 160, 80 - x, true);
  }

  @Test
  public void v0LevelsFollowTheDistanceToTheNearestThreshold() {
    // The speed band is set on the shared Config before the Navigator is created.
    Config.getInstance().startIndex = 0;
    Config.getInstance().endIndex = 5;
    Navigator navigator = new Navigator().setDriver(driver);
    navigator.width = 160;
    navigator.step = 1;
    driveTo(navigator, -20);   // 12.5: past maxThreshold, the fastest level
    driveTo(navigator, 4);     // 9.5: nearer threshold 10 than 8
    driveTo(navigator, 10);    // 8.75: nearer 8
    driveTo(navigator, 56);    // 3: the slowest level of the band
    driveTo(navigator, 78);    // within 5% of the window
    // All values are positive, so every move went through moveForward: fastest level 10, then 20
    // and 30, slowest 120, and 0 for the stop within the window.
    assertEquals(List.of(10, 20, 30, 120, 0), speeds);
  }
}
