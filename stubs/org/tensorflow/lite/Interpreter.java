/*
 * Stand-in for TensorFlow Lite's Interpreter, on the test class path only: TFLite's native
 * inference does not load on this JVM. It detects for real, in plain Java: the box of the pixels
 * that stand out from the image's background, reported as one detection of the class that the
 * scene shows (set by the caller), scored by how far those pixels stand out.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter {

  /** The label index of what the scene shows. */
  public static volatile int sceneClass;

  /** How far a pixel's luminance lies from the background's to stand out. */
  private static final int CONTRAST = 48;

  /**
   * Ignores the model, unlike TensorFlow Lite, which loads and runs it.
   */
  public Interpreter(ByteBuffer model) {
  }

  /**
   * Ignored, unlike TensorFlow Lite.
   */
  public void setNumThreads(int threads) {
  }

  /**
   * Input 0: a square RGB image, one byte a channel. Outputs 0 to 3: locations (normalised top,
   * left, bottom, right), classes, scores and the number of detections.
   */
  public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    ByteBuffer image = ((ByteBuffer) inputs[0]).duplicate();
    image.rewind();
    int size = (int) Math.round(Math.sqrt(image.remaining() / 3.0));
    int[] luma = new int[size * size];
    long border = 0;
    for (int i = 0; i < luma.length; i++) {
      int r = image.get() & 0xff;
      int g = image.get() & 0xff;
      int b = image.get() & 0xff;
      luma[i] = (r * 299 + g * 587 + b * 114) / 1000;
      int x = i % size;
      int y = i / size;
      if (x == 0 || y == 0 || x == size - 1 || y == size - 1) {
        border += luma[i];
      }
    }
    int background = (int) (border / (4L * size - 4));
    int left = size;
    int top = size;
    int right = -1;
    int bottom = -1;
    long contrast = 0;
    int count = 0;
    for (int i = 0; i < luma.length; i++) {
      int difference = Math.abs(luma[i] - background);
      if (difference > CONTRAST) {
        left = Math.min(left, i % size);
        right = Math.max(right, i % size);
        top = Math.min(top, i / size);
        bottom = Math.max(bottom, i / size);
        contrast += difference;
        count++;
      }
    }
    float[] numDetections = (float[]) outputs.get(3);
    numDetections[0] = count == 0 ? 0 : 1;
    // Writes only slot 0, and nothing when no pixel stands out, while TensorFlow Lite fills every
    // output.
    if (count > 0) {
      ((float[][][]) outputs.get(0))[0][0] = new float[] {
          top / (float) size, left / (float) size, (bottom + 1) / (float) size, (right + 1) / (float) size};
      ((float[][]) outputs.get(1))[0][0] = sceneClass;
      ((float[][]) outputs.get(2))[0][0] = contrast / (255f * count);
    }
  }
}
