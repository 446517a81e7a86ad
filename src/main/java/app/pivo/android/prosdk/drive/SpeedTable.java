/*
 * Holds two parallel arrays of length eight. levels[i] is the speed level whose distance threshold
 * is thresholds[i], from the fastest level and the largest threshold, 12, down to 2.5. Navigator
 * reads only the indexes from Config.startIndex to Config.endIndex, which are 0 and 5 by default.
 */
package app.pivo.android.prosdk.drive;

/**
 * V0 speed levels for following a subject, fastest first, each with the distance above which it
 * is used. Navigator picks a level between Config.startIndex and Config.endIndex.
 */
public class SpeedTable {

  public static SpeedTable instance;

  public CommandBuilder.SpeedLevel[] levels = {
      CommandBuilder.SpeedLevel.SPEED_1, CommandBuilder.SpeedLevel.SPEED_2,
      CommandBuilder.SpeedLevel.SPEED_3, CommandBuilder.SpeedLevel.SPEED_4,
      CommandBuilder.SpeedLevel.SPEED_5, CommandBuilder.SpeedLevel.SPEED_6,
      CommandBuilder.SpeedLevel.SPEED_7, CommandBuilder.SpeedLevel.SPEED_8};

  /** Descending with index. */
  public float[] thresholds = {12f, 10f, 8f, 6f, 5f, 4f, 3f, 2.5f};
}
