package app.pivo.android.prosdk.drive;

/**
 * A detector of subjects in camera frames; TfLiteClassifier is one.
 */
public interface Classifier {
}
