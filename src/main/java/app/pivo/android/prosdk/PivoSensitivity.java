/*
 * The sensitivity that a tracking call takes; ActionTrackingTest passes NORMAL, FAST and NONE.
 */
package app.pivo.android.prosdk;

/**
 * How fast the rotator follows a tracked subject; NONE only reports it.
 */
public enum PivoSensitivity {
    NONE,
    NORMAL,
    SLOW,
    FAST
}
