/*
 * Each constant is one shared instance, so the band fields below are process-wide mutable state.
 * Whatever PivoProSdk last wrote for a mode is what the next frame reads.
 */
package app.pivo.android.prosdk.drive;

/**
 * How fast the rotator follows a subject. PivoProSdk tunes the bands of each mode for every frame;
 * NONE does not move the rotator.
 */
public enum DriveMode {
  NONE,
  NORMAL,
  SLOW,
  FAST;

  /** V0: the range of Config.levels and SpeedTable.levels used. */
  public int startIndex;
  public int endIndex;
  public float speedFactor;
  public float threshold;
  /** Above V0: the range that gives the step angle. */
  public float minLevel;
  public float maxLevel;
}
