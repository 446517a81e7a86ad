/*
 * The three rotator models that the version reply can name.
 */
package app.pivo.android.prosdk.util;

/**
 * The rotator model, read from the model byte of the version reply.
 */
public enum PivoType {
  RED,
  SILVER,
  BLACK
}
