/*
 * The event types published on PivoEventBus channels; subscribers tell them apart by class.
 * RemoteEvent subclasses carry the reply's flag byte as state, while RCLeftPressed and
 * RCRightPressed extend PivoEvent directly and carry nothing. RCSpeed adds a speed in seconds per
 * round, plus an extra that its subclasses fix at 1 for up and 0 for down.
 */
package app.pivo.android.prosdk.events;

import app.pivo.android.prosdk.util.PivoDevice;

/**
 * An event from the rotator, published on a {@link PivoEventBus} channel. A plain PivoEvent
 * acknowledges a write.
 */
public class PivoEvent {

  public static class ConnectionComplete extends PivoEvent {
  }

  public static class ConnectionFailure extends PivoEvent {
  }

  /**
   * Published on channel 2, once for each rotator found.
   */
  public static class Scanning extends PivoEvent {
    public final PivoDevice device;

    public Scanning(PivoDevice device) {
      this.device = device;
    }
  }

  /**
   * Sent on channel 5, alongside the plain PivoEvent write acknowledgements.
   */
  public static class BatteryChanged extends PivoEvent {
    public final int level;

    public BatteryChanged(int level) {
      this.level = level;
    }
  }

  public static class NameChanged extends PivoEvent {
    public final String name;

    public NameChanged(String name) {
      this.name = name;
    }
  }

  public static class MacAddress extends PivoEvent {
    public final String address;

    public MacAddress(String address) {
      this.address = address;
    }
  }

  /** A remote-control event; state is the reply's flag byte. */
  public static class RemoteEvent extends PivoEvent {
    public final int state;

    public RemoteEvent(int state) {
      this.state = state;
    }
  }

  public static class RCLeft extends RemoteEvent {
    public RCLeft(int state) {
      super(state);
    }
  }

  public static class RCRight extends RemoteEvent {
    public RCRight(int state) {
      super(state);
    }
  }

  /**
   * Holds no state: unlike RCLeft, a press carries no flag byte.
   */
  public static class RCLeftPressed extends PivoEvent {
  }

  public static class RCRightPressed extends PivoEvent {
  }

  public static class RCLeftContinuous extends RemoteEvent {
    public RCLeftContinuous(int state) {
      super(state);
    }
  }

  public static class RCRightContinuous extends RemoteEvent {
    public RCRightContinuous(int state) {
      super(state);
    }
  }

  public static class RCMode extends RemoteEvent {
    public RCMode(int state) {
      super(state);
    }
  }

  public static class RCStop extends RemoteEvent {
    public RCStop(int state) {
      super(state);
    }
  }

  public static class RCCamera extends RemoteEvent {
    public RCCamera(int state) {
      super(state);
    }
  }

  /** A speed change from the remote, in seconds per round; extra is 1 up, 0 down, -1 unknown. */
  public static class RCSpeed extends RemoteEvent {
    public final int speed;
    public final int extra;

    /**
     * With no extra the direction is unknown, and is recorded as -1.
     */
    public RCSpeed(int speed, int state) {
      this(speed, -1, state);
    }

    public RCSpeed(int speed, int extra, int state) {
      super(state);
      this.speed = speed;
      this.extra = extra;
    }
  }

  /**
   * Fixes extra at 1, so a subscriber can test either the class or the field.
   */
  public static class RCSpeedUp extends RCSpeed {
    public RCSpeedUp(int speed, int state) {
      super(speed, 1, state);
    }
  }

  public static class RCSpeedDown extends RCSpeed {
    public RCSpeedDown(int speed, int state) {
      super(speed, 0, state);
    }
  }
}
