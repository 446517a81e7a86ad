/*
 * Three places in the frame where a followed subject can be held.
 */
package app.pivo.android.prosdk.drive;

/**
 * Where in the frame the tracked subject is held.
 */
public enum Alignment {
  LEFT,
  RIGHT,
  MIDDLE
}
