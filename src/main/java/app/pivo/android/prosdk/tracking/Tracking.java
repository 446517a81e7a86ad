/*
 * ACTION matches a template, while PERSON and HORSE pick the detector's label.
 */
package app.pivo.android.prosdk.tracking;

/**
 * What a tracking session follows: a chosen box, a person or a horse.
 */
public enum Tracking {
  ACTION,
  PERSON,
  HORSE
}
