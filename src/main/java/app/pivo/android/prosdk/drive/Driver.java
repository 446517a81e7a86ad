/*
 * Declares what a concrete driver provides: connection and readiness checks, stopping, braking,
 * calibration, forward and backward motion at a speed, and its Version, which Navigator reads.
 */
package app.pivo.android.prosdk.drive;

import app.pivo.android.prosdk.util.Version;

/**
 * An abstract class for controlling PIVO.
 */
public abstract class Driver {

  public abstract void connect();

  public abstract boolean isConnected();

  public abstract boolean isReady();

  public abstract void stop();

  public abstract void moveForward(int speed);

  public abstract void moveBackward(int speed);

  public abstract void brake();

  public abstract void calibrate();

  public abstract Version getVersion() ;

}
