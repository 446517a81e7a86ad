/*
 * Carries the size, orientation and mirroring of frames. TrackingSession takes width and height
 * from it for NV21 byte frames and stores the latest metadata with each offered frame. An even
 * rotation follows x across the frame width, as the tests check with rotation 0.
 */
package app.pivo.android.prosdk.tracking;

/**
 * Describes the camera frames handed to tracking.
 */
public class FrameMetadata {

  /** Frame size in pixels; byte[] frames are NV21 of this size. */
  public int width;
  public int height;
  /** Quarter turns of the frame against the screen; its parity picks the axis the rotator follows. */
  public int rotation;
  /** True for a mirrored (front) camera: swaps the turning direction. */
  public boolean reverse;
  /** True when the rotator's axis is vertical in the frame. */
  public boolean vertical;

  public FrameMetadata(int width, int height, int rotation, boolean reverse, boolean vertical) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.reverse = reverse;
    this.vertical = vertical;
  }
}
