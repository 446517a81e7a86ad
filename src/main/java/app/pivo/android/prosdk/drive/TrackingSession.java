/*
 * Tracks a subject through camera frames and reports its box to an ITrackingListener. updateFrame
 * converts each frame to NV21, and offer parks it as the single pending frame under frameLock.
 * TrackingLoop, on trackingThread, takes that frame. For ACTION it runs track and search, matching
 * a luminance template around the last place; for PERSON and HORSE it posts detect to the
 * inference thread and waits for it. Both paths end in report. stopTracking stops the loop, wakes
 * it and joins both threads. context must be set before configure, and needsInit with boundingBox
 * before the first ACTION frame.
 */
package app.pivo.android.prosdk.drive;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.tracking.Tracking;
import app.pivo.android.prosdk.util.ITrackingListener;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Follows a subject through camera frames on its own loop thread. ACTION finds the chosen box
 * again by matching its luminance; PERSON and HORSE run the detector on the inference thread.
 * Every frame is kept as NV21.
 */
public class TrackingSession implements TrackingController {

  private static final String TAG = "TrackingSession";

  /** The detector's assets: an SSD model of INPUT_SIZE square input and its COCO label map. */
  public static final String MODEL = "detect.tflite";
  public static final String LABELS = "labelmap.txt";
  /**
   * create receives this size; detect then samples each frame on a grid with the detector's
   * inputSize per side.
   */
  public static final int INPUT_SIZE = 300;
  /**
   * Passed to create; detect reads the detector's quantized flag to write raw bytes, or floats
   * scaled to -1..1, for each channel.
   */
  public static final boolean QUANTIZED = true;
  /** Detections that score lower are ignored. */
  public static final float MIN_SCORE = 0.5f;
  /** A box whose mean luminance difference from the subject is larger is not trusted. */
  public static final int MAX_MATCH_ERROR = 40;
  /** At most about this many subject pixels are compared at each place. */
  private static final int MAX_SAMPLES = 1024;

  public Context context;
  public TrackedObject trackedObject;
  public Tracking trackingType;
  public FrameMetadata frameMetadata;
  public Rect boundingBox;
  /**
   * Set by the caller so that the next ACTION frame captures the template. track clears it and
   * sets initialized, and a frame that misses boundingBox leaves it set so the next frame tries
   * again.
   */
  public boolean needsInit;
  public boolean initialized;
  public TrackingLoop trackingLoop;
  public Thread trackingThread;
  public HandlerThread inferenceThread;
  public Handler inferenceHandler;

  /**
   * volatile so that a setListener on another thread is seen by the loop and inference threads
   * that report.
   */
  public volatile ITrackingListener listener;
  public TfLiteClassifier classifier;
  /**
   * volatile because it is written by threads other than the loop that reads it. While it is
   * false, PERSON and HORSE frames are taken and dropped.
   */
  public volatile boolean inferenceStarted;

  /**
   * Guards pendingFrame and the frameMetadata stored with it, and is the monitor the loop waits
   * on.
   */
  private final Object frameLock = new Object();
  /**
   * Holds only the newest frame. offer overwrites any frame the loop has not yet taken, so a slow
   * loop skips frames instead of queueing them.
   */
  private Frame pendingFrame;

  /** ACTION: the subject's luminance, taken from the first frame. */
  private byte[] template;
  /**
   * ACTION template size; search only places the template where it fits wholly inside the frame.
   */
  private int templateWidth;
  private int templateHeight;

  public TrackingSession(ITrackingListener listener) {
    this.listener = listener;
  }

  /** A frame as NV21 with its size. */
  private static class Frame {
    final byte[] nv21;
    final int width;
    final int height;

    Frame(byte[] nv21, int width, int height) {
      this.nv21 = nv21;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Takes the newest frame to the loop thread and reports the subject in it.
   */
  public class TrackingLoop implements Runnable {

    /**
     * volatile so that setRunning(false) from stopTracking ends the loop without a lock.
     */
    private volatile boolean running;

    public void setRunning(boolean running) {
      this.running = running;
    }

    @Override
    public void run() {
      while (running) {
        Frame frame;
        synchronized (frameLock) {
          if (pendingFrame == null) {
            try {
              // The bounded wait lets the loop see running turn false even when no frame or notify
              // arrives; an interrupt ends the loop.
              frameLock.wait(100);
            } catch (InterruptedException e) {
              return;
            }
          }
          frame = pendingFrame;
          pendingFrame = null;
        }
        // A timeout leaves frame null, and a stop during the wait must not process the frame just
        // taken.
        if (frame == null || !running) {
          continue;
        }
        // ACTION matching runs on this loop thread itself.
        if (trackingType == Tracking.ACTION) {
          track(frame);
        } else if (inferenceStarted && classifier != null && inferenceHandler != null) {
          // One frame at a time: the next is taken once the detector is done with this one.
          CountDownLatch done = new CountDownLatch(1);
          // post returns false once the inference looper has quit; the frame is then dropped and
          // the loop goes on.
          if (inferenceHandler.post(() -> {
            try {
              detect(frame);
            } finally {
              done.countDown();
            }
          })) {
            try {
              // Waits in 100 ms slices, so a stop releases the loop even while detect is still
              // running.
              while (running && !done.await(100, TimeUnit.MILLISECONDS)) {
                Log.d(TAG, "Waiting for inference");
              }
            } catch (InterruptedException e) {
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Loads the detector once, for PERSON and HORSE.
   */
  public void configure(FrameMetadata metadata) {
    frameMetadata = metadata;
    // The detector is loaded only once per session; context must already be set, because its
    // assets are read here.
    if (classifier == null) {
      classifier = (TfLiteClassifier) TfLiteClassifier.create(context.getAssets(), MODEL,
          "file:///android_asset/" + LABELS, INPUT_SIZE, QUANTIZED);
    }
  }

  @Override
  public void setListener(ITrackingListener listener) {
    this.listener = listener;
  }

  /**
   * From now on the loop hands its frames to the inference thread.
   */
  public void startInference() {
    inferenceStarted = true;
  }

  /**
   * Ends the loop and inference threads; no callback follows.
   */
  @Override
  public void stopTracking() {
    // Cleared first, so the loop posts no new inference while it is stopping.
    inferenceStarted = false;
    if (trackingLoop != null) {
      trackingLoop.setRunning(false);
    }
    // Dropping the pending frame and notifying wakes the loop at once, so it sees running false
    // without waiting out its 100 ms.
    synchronized (frameLock) {
      pendingFrame = null;
      frameLock.notifyAll();
    }
    // The loop thread is joined before the inference looper quits, so no new post can race the
    // quit.
    join(trackingThread);
    if (inferenceThread != null) {
      inferenceThread.quit();
      join(inferenceThread);
    }
  }

  /**
   * Skips joining the calling thread itself, which would never return, as when stopTracking is
   * called from a listener callback.
   */
  private static void join(Thread thread) {
    if (thread != null && thread != Thread.currentThread()) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag instead of swallowing it; the thread may then still be
        // running.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * An NV21 frame of the size that metadata gives.
   */
  @Override
  public void updateFrame(byte[] frame, FrameMetadata metadata) {
    offer(new Frame(frame, metadata.width, metadata.height), metadata);
  }

  /**
   * A YUV_420_888 frame; it is copied, so the caller may close it afterwards.
   */
  @Override
  public void updateFrame(Image image, FrameMetadata metadata) {
    int width = image.getWidth();
    int height = image.getHeight();
    // The chroma planes cover half the size, rounded up: a width of 161 gives 81 chroma columns.
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    // One luma byte per pixel plus interleaved V and U: 160 by 120 gives 19200 + 2 * 80 * 60 =
    // 28800 bytes.
    byte[] nv21 = new byte[width * height + 2 * chromaWidth * chromaHeight];
    Image.Plane[] planes = image.getPlanes();
    copyPlane(planes[0], width, height, nv21, 0, 1);
    // NV21 interleaves V before U.
    copyPlane(planes[2], chromaWidth, chromaHeight, nv21, width * height, 2);
    copyPlane(planes[1], chromaWidth, chromaHeight, nv21, width * height + 1, 2);
    offer(new Frame(nv21, width, height), metadata);
  }

  /**
   * Reads by absolute index, so the buffer's position is left alone. It follows the plane's row
   * and pixel strides, which may pad rows or interleave chroma.
   */
  private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset,
      int outStride) {
    ByteBuffer buffer = plane.getBuffer();
    int rowStride = plane.getRowStride();
    int pixelStride = plane.getPixelStride();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // With outStride 2 and offset width * height, chroma pixel (1, 0) of a 4-wide frame lands
        // at 16 + 2 = 18 for V and 19 for U.
        out[offset + (y * width + x) * outStride] = buffer.get(y * rowStride + x * pixelStride);
      }
    }
  }

  private void offer(Frame frame, FrameMetadata metadata) {
    synchronized (frameLock) {
      // Stored with the frame under the same lock; as with the frame, the latest one wins.
      frameMetadata = metadata;
      pendingFrame = frame;
      frameLock.notifyAll();
    }
  }

  /**
   * ACTION: the first frame takes the bounding box as the subject; each later one looks for it
   * near its last place.
   */
  private void track(Frame frame) {
    // With boundingBox (20, 48, 44, 72) on a 160 by 120 frame, the template is 24 by 24, and its
    // row y is copied from luma index (48 + y) * 160 + 20.
    if (needsInit) {
      Rect box = new Rect(boundingBox);
      // intersect clips the box to the frame. With no overlap the listener is cleared and
      // needsInit stays set, so the next frame tries again.
      if (!box.intersect(0, 0, frame.width, frame.height)) {
        report(null, frame);
        return;
      }
      templateWidth = box.width();
      templateHeight = box.height();
      template = new byte[templateWidth * templateHeight];
      for (int y = 0; y < templateHeight; y++) {
        System.arraycopy(frame.nv21, (box.top + y) * frame.width + box.left, template,
            y * templateWidth, templateWidth);
      }
      trackedObject = new TrackedObject(box);
      needsInit = false;
      initialized = true;
      report(box, frame);
      return;
    }
    // Before the template exists, or when a smaller frame can no longer hold it, the frame is
    // skipped with no report.
    if (!initialized || templateWidth > frame.width || templateHeight > frame.height) {
      return;
    }
    Rect last = trackedObject.rect;
    // The search reaches half the larger template side, at least 8: a 24-pixel template gives 12,
    // a 64-pixel one gives 32.
    int radius = Math.max(8, Math.max(templateWidth, templateHeight) / 2);
    // Larger radii are searched on a coarse grid first: a radius of 32 gives a step of 2, and a
    // radius of 12 gives 1, which is a single exhaustive pass.
    int coarse = Math.max(1, radius / 16);
    // Compares only every sample-th pixel, so that about MAX_SAMPLES pixels count. A 64 by 64
    // template gives sqrt(4096 / 1024) = 2, or 32 by 32 samples; a 24 by 24 template gives 1.
    int sample = Math.max(1, (int) Math.sqrt((double) templateWidth * templateHeight / MAX_SAMPLES));
    int[] best = search(frame, last.left - radius, last.left + radius, last.top - radius,
        last.top + radius, coarse, sample);
    // Refines the grid winner pixel by pixel, within one grid step around it.
    if (coarse > 1) {
      best = search(frame, best[0] - coarse, best[0] + coarse, best[1] - coarse, best[1] + coarse,
          1, sample);
    }
    // Above MAX_MATCH_ERROR the subject counts as lost, but trackedObject keeps its last box, so
    // later frames search around that place again.
    if (best[2] > MAX_MATCH_ERROR) {
      report(null, frame);
      return;
    }
    Rect found = new Rect(best[0], best[1], best[0] + templateWidth, best[1] + templateHeight);
    trackedObject.rect = found;
    report(found, frame);
  }

  /**
   * The place in the range, within the frame, where the subject's luminance differs least:
   * {x, y, mean difference}.
   */
  private int[] search(Frame frame, int fromX, int toX, int fromY, int toY, int stride, int sample) {
    // Clamps the range so the template stays inside the frame: on a 160-wide frame a 24-wide
    // template can start at x 136 at most.
    fromX = Math.max(0, fromX);
    fromY = Math.max(0, fromY);
    toX = Math.min(frame.width - templateWidth, toX);
    toY = Math.min(frame.height - templateHeight, toY);
    // Because the error starts at Integer.MAX_VALUE, an empty range returns an error above
    // MAX_MATCH_ERROR, which track reports as lost.
    int[] best = {fromX, fromY, Integer.MAX_VALUE};
    for (int y = fromY; y <= toY; y += stride) {
      for (int x = fromX; x <= toX; x += stride) {
        long sum = 0;
        int count = 0;
        for (int ty = 0; ty < templateHeight; ty += sample) {
          int row = (y + ty) * frame.width + x;
          for (int tx = 0; tx < templateWidth; tx += sample) {
            sum += Math.abs((frame.nv21[row + tx] & 0xff) - (template[ty * templateWidth + tx] & 0xff));
            count++;
          }
        }
        // Mean absolute luminance difference over the sampled pixels, from 0 to 255.
        int error = (int) (sum / count);
        // The strict comparison keeps the first place scanned, top to bottom and left to right,
        // among equal errors.
        if (error < best[2]) {
          best = new int[] {x, y, error};
        }
      }
    }
    return best;
  }

  /**
   * PERSON and HORSE: the best detection of the wanted label, in frame pixels.
   */
  private void detect(Frame frame) {
    TfLiteClassifier detector = classifier;
    // Refills the detector's shared input buffer from its start, so detect must not run for two
    // frames at once; the loop's one-at-a-time wait keeps it that way.
    int size = detector.inputSize;
    detector.imgData.rewind();
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        // Nearest-pixel sampling: with size 300 on a 160-wide frame, x 150 reads column 150 * 160
        // / 300 = 80.
        int rgb = rgbAt(frame, x * frame.width / size, y * frame.height / size);
        detector.intValues[y * size + x] = rgb;
        // Shifts 16, 8 and 0 write red, green and blue, in that order.
        for (int shift = 16; shift >= 0; shift -= 8) {
          int value = (rgb >> shift) & 0xff;
          if (detector.quantized) {
            detector.imgData.put((byte) value);
          } else {
            // Maps 0..255 onto -1..1: 0 gives -1 and 255 gives 1.
            detector.imgData.putFloat((value - 127.5f) / 127.5f);
          }
        }
      }
    }
    // Output slots 0 to 3 receive the boxes, class indexes, scores and detection count into the
    // detector's arrays.
    Map<Integer, Object> outputs = new HashMap<>();
    outputs.put(0, detector.locations);
    outputs.put(1, detector.classes);
    outputs.put(2, detector.scores);
    outputs.put(3, detector.numDetections);
    detector.tfLite.runForMultipleInputsOutputs(new Object[] {detector.imgData}, outputs);

    String wanted = trackingType == Tracking.HORSE ? "horse" : "person";
    int best = -1;
    // Bounded by the scores array, so a reported count larger than that array cannot overrun it.
    int count = Math.min((int) detector.numDetections[0], detector.scores[0].length);
    for (int i = 0; i < count; i++) {
      // Keeps the highest-scoring detection whose label index is valid, names the wanted label and
      // scores at least MIN_SCORE; on a tie, the earlier one wins.
      int label = (int) detector.classes[0][i];
      float score = detector.scores[0][i];
      if (label >= 0 && label < detector.labels.size() && wanted.equals(detector.labels.get(label))
          && score >= MIN_SCORE && (best < 0 || score > detector.scores[0][best])) {
        best = i;
      }
    }
    if (best < 0) {
      report(null, frame);
      return;
    }
    // Normalised top, left, bottom, right.
    float[] box = detector.locations[0][best];
    // The box {0.25, 0.5, 0.75, 1.0} on a 160 by 120 frame becomes Rect(80, 30, 160, 90).
    Rect found = new Rect(Math.round(box[1] * frame.width), Math.round(box[0] * frame.height),
        Math.round(box[3] * frame.width), Math.round(box[2] * frame.height));
    // Clips the box to the frame; a box wholly outside it counts as no detection.
    if (!found.intersect(0, 0, frame.width, frame.height)) {
      report(null, frame);
      return;
    }
    // Each detection replaces the tracked object, with no link to the previous box.
    trackedObject = new TrackedObject(found);
    report(found, frame);
  }

  private static int rgbAt(Frame frame, int x, int y) {
    // On 160 by 120, pixel (10, 5) reads luma at 5 * 160 + 10 = 810 and its V, U pair at 19200 + 2
    // * 160 + 5 * 2 = 19530 and 19531. One chroma pair serves each 2 by 2 block.
    int luma = frame.nv21[y * frame.width + x] & 0xff;
    int chroma = frame.width * frame.height + (y / 2) * frame.width + (x / 2) * 2;
    int v = (frame.nv21[chroma] & 0xff) - 128;
    int u = (frame.nv21[chroma + 1] & 0xff) - 128;
    // YUV to RGB with BT.601 coefficients and chroma centred on 128; clamp keeps each channel
    // within 0..255.
    int r = clamp(luma + 1.402f * v);
    int g = clamp(luma - 0.344f * u - 0.714f * v);
    int b = clamp(luma + 1.772f * u);
    return (r << 16) | (g << 8) | b;
  }

  private static int clamp(float value) {
    return Math.max(0, Math.min(255, Math.round(value)));
  }

  /** The box to the listener, or onClear when box is null. */
  private void report(Rect box, Frame frame) {
    // Reads the volatile listener once, so a setListener in between cannot split the null check
    // from the call. With no listener the result is dropped.
    ITrackingListener target = listener;
    if (target == null) {
      return;
    }
    if (box == null) {
      target.onClear();
    } else {
      // The preview size passed is the frame's own size.
      target.onTracking(box.left, box.top, box.width(), box.height(), frame.width, frame.height);
    }
  }
}
