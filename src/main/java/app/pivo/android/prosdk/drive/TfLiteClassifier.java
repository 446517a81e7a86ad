package app.pivo.android.prosdk.drive;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Vector;

import lombok.SneakyThrows;

import org.tensorflow.lite.Interpreter;

/**
 * TensorFlow-lite implementation of the classifier.
 */
public class TfLiteClassifier implements Classifier {
  public int inputSize;
  public Vector<String> labels = new Vector<>();
  public int[] intValues;
  public ByteBuffer imgData;

  public Interpreter tfLite;
  public boolean quantized;

  // Output of TF lite
  public float[][][] locations;
  public float[][] classes;
  public float[][] scores;
  public float[] numDetections;

  public TfLiteClassifier() {
  }

  /**
   * Create the classifier.
   *
   * @param assetManager   The asset manager associated to the application that uses the classifier
   * @param modelFilename  The filename of the model file in the assets
   * @param labelFilename  The filename of the label file in the assets
   * @param inputSize      The size of image input
   * @param quantized      Boolean indicates whether the classifier is quantized
   * @throws IOException
   */
  @SneakyThrows
  public static Classifier create(final AssetManager assetManager,
                                  final String modelFilename,
                                  final String labelFilename,
                                  final int inputSize,
                                  final boolean quantized) {
    final TfLiteClassifier classifier = new TfLiteClassifier();
    // The label path must contain this prefix, otherwise index 1 throws
    // ArrayIndexOutOfBoundsException. The rest is opened as an asset path.
    String actualFilename = labelFilename.split("file:///android_asset/")[1];
    InputStream labelsInput = assetManager.open(actualFilename);
    BufferedReader br = new BufferedReader(new InputStreamReader(labelsInput));
    String line;
    // One label per line, kept in file order.
    while ((line = br.readLine()) != null) {
      classifier.labels.add(line);
    }
    br.close();

    classifier.inputSize = inputSize;
    try {
      // openFd works only for assets stored uncompressed. The model is memory-mapped read-only
      // from its offset rather than copied.
      AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFilename);
      FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
      FileChannel fileChannel = inputStream.getChannel();
      long startOffset = fileDescriptor.getStartOffset();
      long declaredLength = fileDescriptor.getDeclaredLength();
      ByteBuffer modelFile = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
      classifier.tfLite = new Interpreter(modelFile);
      inputStream.close();
      fileDescriptor.close();
    } catch (Exception e) {
      // Wraps model errors unchecked. @SneakyThrows lets IOException from label reading propagate
      // undeclared.
      throw new RuntimeException(e);
    }

    classifier.quantized = quantized;

    int numBytesPerChannel;
    if (quantized) {
      numBytesPerChannel = 1;
    } else {
      numBytesPerChannel = 4;
    }
    // One image of size² pixels with 3 channels; e.g. inputSize 300 gives 270000 bytes quantized
    // or 1080000 as floats.
    classifier.imgData = ByteBuffer.allocateDirect(1 * classifier.inputSize * classifier.inputSize * 3 * numBytesPerChannel);
    classifier.imgData.order(ByteOrder.nativeOrder());
    // One entry per pixel.
    classifier.intValues = new int[classifier.inputSize * classifier.inputSize];

    classifier.tfLite.setNumThreads(4);

    // Output buffers fix 10 detections with 4 box values each, and must match the model's output
    // shapes.
    classifier.locations = new float[1][10][4];
    classifier.classes = new float[1][10];
    classifier.scores = new float[1][10];
    classifier.numDetections = new float[1];

    return classifier;
  }

}
