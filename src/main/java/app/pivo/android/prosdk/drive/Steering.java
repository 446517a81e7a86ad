/*
 * Groups the Degree unit used when the angle of a rotation command is encoded.
 */
package app.pivo.android.prosdk.drive;

/**
 * Steering settings of a rotation command.
 */
public class Steering {

  /**
   * The angle unit of a command: DEGREE_1 sends the angle as is, DEGREE_4 in steps of 4.
   */
  public enum Degree {
    DEGREE_1,
    DEGREE_4
  }
}
