/*
 * Holds the tracked subject's box. TrackingSession replaces rect as the subject moves, and
 * getTrackingInfo hands out copies.
 */
package app.pivo.android.prosdk.drive;

import android.graphics.Rect;

/**
 * The subject a tracking session follows, at its box in the latest frame.
 */
public class TrackedObject {

  public Rect rect;

  public TrackedObject(Rect rect) {
    this.rect = rect;
  }

  /**
   * A copy of the current box, so a listener cannot move the tracked one.
   */
  public Rect getTrackingInfo() {
    return new Rect(rect);
  }
}
