/*
 * Stand-in for the camera (a device): makes android.media.Image frames in YUV_420_888 from NV21
 * pixels, laid out as a camera lays them out (padded rows, interleaved chroma planes).
 */
package app.pivo.android.prosdk.stubs;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class StubCamera {

  /** Bytes of padding at the end of each row. */
  private static final int ROW_PADDING = 16;

  public static Image frame(int width, int height, byte[] nv21) {
    int rowStride = width + ROW_PADDING;
    byte[] luma = new byte[rowStride * height];
    byte[] chroma = new byte[rowStride * (height / 2)];
    for (int y = 0; y < height; y++) {
      System.arraycopy(nv21, y * width, luma, y * rowStride, width);
    }
    for (int y = 0; y < height / 2; y++) {
      System.arraycopy(nv21, width * height + y * width, chroma, y * rowStride, width);
    }
    Image.Plane[] planes = {
        plane(ByteBuffer.wrap(luma), rowStride, 1),
        plane(ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(), rowStride, 2),
        plane(ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice(), rowStride, 2)};
    return new Image() {
      @Override public int getFormat() { return ImageFormat.YUV_420_888; }
      @Override public int getWidth() { return width; }
      @Override public int getHeight() { return height; }
      // Always 0 here, while a camera frame carries its capture time.
      @Override public long getTimestamp() { return 0; }
      @Override public int getTransform() { return 0; }
      @Override public int getScalingMode() { return 0; }
      @Override public Plane[] getPlanes() { return planes; }
      // Does nothing, unlike Image, whose close releases the planes so that later access throws
      // IllegalStateException.
      @Override public void close() { }
    };
  }

  private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
    return new Image.Plane() {
      @Override public int getRowStride() { return rowStride; }
      @Override public int getPixelStride() { return pixelStride; }
      @Override public ByteBuffer getBuffer() { return buffer; }
    };
  }
}
