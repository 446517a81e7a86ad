/*
 * The contract TrackingSession implements: a listener is set, frames arrive as an Image or as NV21
 * bytes with their FrameMetadata, and stopTracking ends the session.
 */
package app.pivo.android.prosdk.drive;

import android.media.Image;

import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.util.ITrackingListener;

/**
 * Follows a subject through camera frames and reports it to a listener.
 */
public interface TrackingController {

  void setListener(ITrackingListener listener);

  void updateFrame(Image image, FrameMetadata metadata);

  void updateFrame(byte[] frame, FrameMetadata metadata);

  void stopTracking();
}
