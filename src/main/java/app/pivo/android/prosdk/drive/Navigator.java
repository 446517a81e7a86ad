/*
 * Turns a tracked position into drive commands for the Driver given through setDriver, which must
 * be set before driveTo runs. getStepOffset yields the target point for the current step. driveTo
 * combines the distance to that target with the movement since lastPosition and stops when either
 * that result or the cross offset is small. Otherwise it picks a speed from SpeedTable when the
 * driver reports version 0, or from an inverse-distance formula for other versions, and the sign
 * of crossOffset, flipped by reverse, chooses the direction.
 */
package app.pivo.android.prosdk.drive;

import android.graphics.PointF;

/**
 * A class that calculates the speed of PIVO.
 *
 */
public class Navigator {

  public static Navigator instance;

  public final Config config;

  public int height;
  public int width;
  public Driver driver;
  public double scale;
  public int step;
  public boolean reverse;
  public Alignment alignment;
  public DriveMode mode;
  public boolean vertical;

  public PointF lastPosition;

  /**
   * Width, height and step start at 0, so getStepOffset returns the origin until they are set.
   */
  public Navigator() {
    config = Config.getInstance();
    scale = 1.f;
    reverse = true;
    alignment = Alignment.MIDDLE;
    mode = DriveMode.NORMAL;
    lastPosition = new PointF(0f, 0f);
  }

  /**
   * Get the instance of Navigator.
   *
   * @return The instance of Navigator
   */
  public static Navigator getInstance() {
    if (instance == null) {
      instance = new Navigator();
    }
    return instance;
  }

  public Navigator setDriver(Driver driver) {
    this.driver = driver;
    return this;
  }

  /**
   * Target point for the current step. Odd steps use width on x. Even steps use height on y when
   * vertical, else width on x. LEFT gives 3/4, RIGHT 1/4, anything else 1/2; e.g. width 1080,
   * LEFT, odd step gives x = 3240 / 4.0 = 810. A negative odd step has remainder -1, so it takes
   * the even branch.
   */
  public final PointF getStepOffset() {
    if (vertical) {
      if (step % 2 == 1) {
        if (alignment == Alignment.LEFT) {
          return new PointF(width * 3 / 4.0f, 0f);
        }
        if (alignment == Alignment.RIGHT) {
          return new PointF(width / 4.0f, 0f);
        }
        return new PointF(width / 2.0f, 0f);
      }
      if (alignment == Alignment.LEFT) {
        return new PointF(0f, height * 3 / 4.0f);
      }
      if (alignment == Alignment.RIGHT) {
        return new PointF(0f, height / 4.0f);
      }
      return new PointF(0f, height / 2.0f);
    }
    if (step % 2 == 1) {
      if (alignment == Alignment.LEFT) {
        return new PointF(width * 3 / 4.0f, 0f);
      }
      if (alignment == Alignment.RIGHT) {
        return new PointF(width / 4.0f, 0f);
      }
      return new PointF(width / 2.0f, 0f);
    }
    if (alignment == Alignment.LEFT) {
      return new PointF(width * 3 / 4.0f, 0f);
    }
    if (alignment == Alignment.RIGHT) {
      return new PointF(width / 4.0f, 0f);
    }
    return new PointF(width / 2.0f, 0f);
  }

  /**
   * The vertical parameter picks the axis here, while getStepOffset reads the vertical field. The
   * weighted offset sum is divided by half the window over scaleDivisor; for example, windowWidth
   * 1000 and scaleDivisor 10 give a divisor of 50.
   */
  public final void driveTo(PointF position, int windowWidth, float crossOffset, boolean vertical) {
    float midDist = windowWidth / 2f;
    float relativeDistance = midDist / config.scaleDivisor;
    float distance;
    if (vertical) {
      distance = Math.abs((position.x - getStepOffset().x) * (float) config.primaryGain
          + (position.x - lastPosition.x) * (float) config.secondaryGain) / relativeDistance;
    } else {
      distance = Math.abs((position.y - getStepOffset().y) * (float) config.primaryGain
          + (position.y - lastPosition.y) * (float) config.secondaryGain) / relativeDistance;
    }
    // Either test alone stops the drive: with windowWidth 1000, any crossOffset from -50 to 50
    // stops it whatever the distance.
    if (distance < 2.5f || Math.abs(crossOffset) <= windowWidth * 0.05f) {
      driver.stop();
    } else {
      int modeSpeed;
      if (driver.getVersion().getVersion() == 0) {
        // Created lazily in both branches, though only this branch reads it.
        if (SpeedTable.instance == null) {
          SpeedTable.instance = new SpeedTable();
        }
        SpeedTable speedTable = SpeedTable.instance;
        int start = Config.getInstance().startIndex;
        int end = Config.getInstance().endIndex;
        CommandBuilder.SpeedLevel level;
        if (distance >= Config.getInstance().maxThreshold) {
          level = speedTable.levels[start];
        } else if (distance <= Config.getInstance().minThreshold) {
          level = speedTable.levels[end];
        } else {
          // If no adjacent pair strictly brackets the distance, for example when it equals a
          // threshold, the level stays at startIndex. When both thresholds are equally close, i +
          // 1 wins.
          level = speedTable.levels[Config.getInstance().startIndex];
          for (int i = start; i < end; i++) {
            if (distance < speedTable.thresholds[i] && distance > speedTable.thresholds[i + 1]) {
              // Check for nearest threshold value and index in thresholds
              if (speedTable.thresholds[i] - distance < distance - speedTable.thresholds[i + 1]) {
                level = speedTable.levels[i];
              } else {
                level = speedTable.levels[i + 1];
              }
              break;
            }
          }
        }
        modeSpeed = level.value;
      } else {
        if (SpeedTable.instance == null) {
          SpeedTable.instance = new SpeedTable();
        }
        // Far targets get maxThreshold as the speed, and nearer ones get 180 divided by distance,
        // truncated. The result is then doubled, so distance 36 gives 5 and then 10.
        if (distance >= Config.getInstance().midThreshold) {
          modeSpeed = (int) Config.getInstance().maxThreshold;
        } else {
          modeSpeed = (int) (180f / distance);
        }
        modeSpeed *= 2;
      }
      // Updated only when the drive moves, so after a stop the next call still measures movement
      // from the last moving position.
      lastPosition = position;
      // With the default reverse of true, a negative crossOffset drives backward and a zero or
      // positive one drives forward; reverse false swaps them.
      if (crossOffset < 0) {
        // <--||--
        if (!reverse) {
          driver.moveForward(modeSpeed);
        } else {
          driver.moveBackward(modeSpeed);
        }
      } else {
        // --||-->
        if (!reverse) {
          driver.moveBackward(modeSpeed);
        } else {
          driver.moveForward(modeSpeed);
        }
      }
    }
  }
}
