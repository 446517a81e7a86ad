/*
 * The enum constants carry mutable reply fields. update overwrites them in place and returns the
 * same constant, so a later reply replaces an earlier reply's flag and extra.
 */
package app.pivo.android.prosdk.drive;

/**
 * A remote-control button reply, with the flag, extra and speed level read from it.
 */
public enum PivoCommand {
  OFF,
  STOP,
  CAMERA,
  MODE,
  RIGHT,
  LEFT,
  RIGHT_CONTINUOUS,
  LEFT_CONTINUOUS,
  SPEED_CHANGE;

  public int flag;
  public int extra;
  public CommandBuilder.SpeedLevel level;

  public PivoCommand update(int flag, int extra) {
    this.flag = flag;
    this.extra = extra;
    return this;
  }
}
