/*
 * TrackingSession calls onTracking with the box and the frame size for each subject it finds, and
 * onClear when it finds none. The Rect overload has an empty default body, so implementers may
 * leave it out.
 */
package app.pivo.android.prosdk.util;

import android.graphics.Rect;

/**
 * Receives the tracked subject of each frame, or onClear when it is lost.
 */
public interface ITrackingListener {

  void onTracking(int x, int y, int width, int height, int previewWidth, int previewHeight);

  /**
   * The tracked object's box for this frame, as TrackedObject.getTrackingInfo gives it.
   */
  default void onTracking(Rect trackingInfo) {
  }

  void onClear();
}
