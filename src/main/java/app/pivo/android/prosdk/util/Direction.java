/*
 * The two turning directions of the rotator, as the test stub records them.
 */
package app.pivo.android.prosdk.util;

/**
 * The way the rotator turns.
 */
public enum Direction {
  LEFT,
  RIGHT
}
