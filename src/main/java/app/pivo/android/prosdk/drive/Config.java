/*
 * A lazily created, process-wide Config holds the tunable numbers that PivoProSdk and Navigator
 * read. A change made through getInstance is therefore seen by every caller. The fields are plain
 * public values with no range checks.
 */
package app.pivo.android.prosdk.drive;

/**
 * Steering settings shared by PivoProSdk and Navigator. Distances are the subject's offset from
 * the target point over half the window, times scaleDivisor.
 */
public class Config {

  private static Config instance;

  public double scale = 1.0;

  /** V0 levels in seconds per round, one for each SpeedTable level. */
  public float[] levels = {10f, 20f, 30f, 50f, 60f, 120f, 300f, 600f};
  public float threshold = 0.4f;
  public float speedFactor = 1.8f;
  public int startIndex = 0;
  public int endIndex = 5;
  public float startLevel = 10f;
  public float endLevel = 120f;
  /**
   * Equals startLevel minus endLevel, 10 - 120.
   */
  public float levelRange = -110f;
  public float stepAngle = 36f;

  public float scaleDivisor = 10f;
  public double primaryGain = 1.0;
  public double secondaryGain = 0.25;
  /** V0: the fastest level from here on; above V0: the speed sent from midThreshold on, halved. */
  public float maxThreshold = 12f;
  /** V0: the slowest level up to here. */
  public float minThreshold = 3f;
  /** Above V0: nearer subjects turn at 180 / distance, doubled. */
  public float midThreshold = 12f;

  /**
   * Created on the first call and returned unchanged after that.
   */
  public static Config getInstance() {
    if (instance == null) {
      instance = new Config();
    }
    return instance;
  }
}
