/*
 * SERVICE identifies the rotator's GATT service. Commands are written to WRITE_CHARACTERISTIC, and
 * replies arrive on the service's other characteristics.
 */
package app.pivo.android.prosdk.drive;

import java.util.UUID;

/**
 * GATT identifiers of the rotator: the service it advertises and the characteristic commands are
 * written to. Every other characteristic of the service notifies replies.
 */
public class PivoUuids {

  public static final UUID SERVICE = UUID.fromString("7a1c0001-52d4-4c8e-9b3f-2e6d8f1a0b57");

  public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("7a1c0002-52d4-4c8e-9b3f-2e6d8f1a0b57");
}
