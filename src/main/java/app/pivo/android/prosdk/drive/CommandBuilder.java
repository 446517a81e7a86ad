/*
 * Builds the byte commands sent to the device and keeps the state they depend on. Move commands
 * are cloned from the moveCommand template, then given a direction code, an encoded speed and an
 * angle byte. encodeSpeed and SpeedLevel.fromCode map between speed values and one-byte codes, and
 * the version field decides whether the extended codes are allowed. buildAuthCommand runs a
 * two-stage exchange in which stage 0x00 stores a random seed and stage 0x02 checks a code against
 * it. Each stage replaces moveCommand, so the stages must run in that order, and they change the
 * template that later move commands are built from.
 */
package app.pivo.android.prosdk.drive;

import app.pivo.android.prosdk.PivoAuthentication;
import app.pivo.android.prosdk.util.Direction;
import app.pivo.android.prosdk.util.PivoType;
import app.pivo.android.prosdk.util.Version;

import java.security.SecureRandom;

/**
 * A class for constructing commands.
 *
 */
public class CommandBuilder {

  /**
   * Speeds in ascending order, where each level's code is 0x11 plus its ordinal, so SPEED_1 is
   * 0x11 and SPEED_17 is 0x21, the same pairs encodeSpeed uses.
   */
  public enum SpeedLevel {
    SPEED_1(10),
    SPEED_2(20),
    SPEED_3(30),
    SPEED_4(50),
    SPEED_5(60),
    SPEED_6(120),
    SPEED_7(300),
    SPEED_8(600),
    SPEED_9(1200),
    SPEED_10(1800),
    SPEED_11(3600),
    SPEED_12(7200),
    SPEED_13(10800),
    SPEED_14(21600),
    SPEED_15(43200),
    SPEED_16(64800),
    SPEED_17(86400);

    public int value;

    SpeedLevel(int value) {
      this.value = value;
    }

    /**
     * Any code outside 0x11 to 0x21 falls back to SPEED_1, including the 0x00 that encodeSpeed
     * returns for an unknown speed.
     */
    public static SpeedLevel fromCode(byte code) {
      switch (code) {
        case 0x11:
          return SPEED_1;
        case 0x12:
          return SPEED_2;
        case 0x13:
          return SPEED_3;
        case 0x14:
          return SPEED_4;
        case 0x15:
          return SPEED_5;
        case 0x16:
          return SPEED_6;
        case 0x17:
          return SPEED_7;
        case 0x18:
          return SPEED_8;
        case 0x19:
          return SPEED_9;
        case 0x1A:
          return SPEED_10;
        case 0x1B:
          return SPEED_11;
        case 0x1C:
          return SPEED_12;
        case 0x1D:
          return SPEED_13;
        case 0x1E:
          return SPEED_14;
        case 0x1F:
          return SPEED_15;
        case 0x20:
          return SPEED_16;
        case 0x21:
          return SPEED_17;
        default:
          return SPEED_1;
      }
    }
  };

  public byte[] idleCommand = new byte[] { 0x05, (byte) 0xaf, 0x00, 0x00, 0x00, 0x00};
  /**
   * Template cloned by buildCommand. After buildAuthCommand replaces it with a 14-byte array, move
   * commands take that length and keep its trailing bytes.
   */
  public byte[] moveCommand = new byte[] { 0x05, (byte) 0xaf, 0x21, 0x00, 0x00, 0x00};
  /**
   * The last stored six-byte command; speed commands and secondary-speed rotations clone it as
   * their template.
   */
  public byte[] lastCommand = idleCommand.clone();

  public Version version = new Version(0, PivoType.RED);
  public int speed = 10;
  /**
   * Only DEGREE_1 changes buildCommand; every other degree takes the divide-by-four branch.
   */
  public Steering.Degree degree = Steering.Degree.DEGREE_4;

  /**
   * Written by stage 0x00 of buildAuthCommand and read by stage 0x02; it stays 0 until stage 0x00
   * runs.
   */
  public int seed;

  /**
   * RIGHT selects the first code of each pair, and any other direction selects the second. An
   * angle of -1 writes 0 into byte 5, and byte 4 keeps whatever the template holds.
   */
  public final byte[] buildCommand(int angle, Direction direction, int speed) {
    byte[] moveCmd = moveCommand.clone();
    if (degree == Steering.Degree.DEGREE_1)  {
      if (angle != -1) {
        moveCmd[2] = (byte) (
                direction == Direction.RIGHT ? 0x25 : 0x27);
        moveCmd[3] = encodeSpeed(speed);
        // The angle is sent unscaled and only its low eight bits are kept, so 200 becomes 0xC8.
        moveCmd[5] = (byte) (angle);
      } else {
        moveCmd[2] = (byte) (
                direction == Direction.RIGHT ? 0x25 : 0x27);
        moveCmd[3] = encodeSpeed(speed);
        moveCmd[5] = 0;
      }
    } else {
      if (angle != -1) {
        moveCmd[2] = (byte) (
                direction == Direction.RIGHT ? 0x21 : 0x23);
        moveCmd[3] = encodeSpeed(speed);
        // Integer division: e.g. 90 gives 22, and negative angles truncate toward zero.
        moveCmd[5] = (byte) (angle / 4);
      } else {
        moveCmd[2] = (byte) (
                direction == Direction.RIGHT ? 0x21 : 0x23);
        moveCmd[3] = encodeSpeed(speed);
        moveCmd[5] = 0;
      }
    }
    return moveCmd;
  }

  public final boolean contains(int[] arr, int val) {
    for (int i = 0; i < arr.length; i++) {
      if (arr[i] == val) {
        return true;
      }
    }
    return false;
  }

  /**
   * 2 to 255 become (byte) val and anything else becomes 0x01.
   */
  public final byte toHexByte(int val) {
    byte result;
    if (val < 0x02 | val > 0xff) {
      result = (byte) 0x01;
    } else {
      result = (byte) val;
    }
    return result;
  }

  /**
   * The second switch adds six extended speeds only when version.isAboveV0() holds, and anything
   * unmatched stays 0x00. For example, 7200 gives 0x1c above V0 and 0x00 otherwise.
   */
  public final byte encodeSpeed(int speed) {
    byte code = 0x00;
    switch (speed) {
      case 10:
        code = 0x11;
        break;
      case 20:
        code = 0x12;
        break;
      case 30:
        code = 0x13;
        break;
      case 50:
        code = 0x14;
        break;
      case 60:
        code = 0x15;
        break;
      case 120:
        code = 0x16;
        break;
      case 300:
        code = 0x17;
        break;
      case 600:
        code = 0x18;
        break;
      case 1200:
        code = 0x19;
        break;
      case 1800:
        code = 0x1a;
        break;
      case 3600:
        code = 0x1b;
        break;
      default:
    }
    // For above V0 modes
    if (version.isAboveV0()) {
      switch (speed) {
        case 7200:
          code = 0x1c;
          break;
        case 10800:
          code = 0x1d;
          break;
        case 21600:
          code = 0x1e;
          break;
        case 43200:
          code = 0x1f;
          break;
        case 64800:
          code = 0x20;
          break;
        case 86400:
          code = 0x21;
          break;
        default:
      }
    }
    return code;
  }

  public final int[] getExtendedSpeeds() {
    return new int[]{
        10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600, 7200,
        10800, 21600, 43200, 64800, 86400};
  }

  public final int[] getBaseSpeeds() {
    return new int[]{
        10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600};
  }

  /**
   * Fills 251 even values from 10 to 510 (col 5 to 255 times two), then ten fixed speeds from 600
   * to 86400, which uses all 261 slots.
   */
  public final int[] getAllSpeeds() {
    int[] allSpeeds = new int[261];
    int index = 0;
    for (int col = 0x05; col <= 0xff; col++) {
      allSpeeds[index] = col * 2;
      index++;
    }
    allSpeeds[index] = 600;
    allSpeeds[index + 1] = 1200;
    allSpeeds[index + 2] = 1800;
    allSpeeds[index + 3] = 3600;
    allSpeeds[index + 4] = 7200;
    allSpeeds[index + 5] = 10800;
    allSpeeds[index + 6] = 21600;
    allSpeeds[index + 7] = 43200;
    allSpeeds[index + 8] = 64800;
    allSpeeds[index + 9] = 86400;
    return allSpeeds;
  }

  /**
   * Needs at least six bytes, or the indexing throws ArrayIndexOutOfBoundsException.
   */
  public int parseSpeed(byte[] response) {
    if (response[2] == 0x04 && response[4] == 0x01)  {
      return response[5];
    } else {
      return -1;
    }
  }

  /**
   * Any stage other than 0x00 and 0x02 returns null and leaves moveCommand and seed unchanged.
   */
  public byte[] buildAuthCommand(byte stage, int authCode, int randomNumber) {
    byte[] moveCmd = null;
    if (stage == 0x00) {
      // A fresh seed is packed big-endian into bytes 6 to 9 and kept in the seed field for stage
      // 0x02.
      int seed = new SecureRandom().nextInt();
      moveCmd = new byte[14];
      moveCmd[0] = 0x05;
      moveCmd[1] = (byte) 0xaf;
      moveCmd[2] = (byte) 0x6f;
      moveCmd[3] = 0x00;
      moveCmd[4] = 0x00;
      moveCmd[5] = 0x00;
      moveCmd[6] = (byte) (seed >> 24);
      moveCmd[7] = (byte) (seed >> 16);
      moveCmd[8] = (byte) (seed >> 8);
      moveCmd[9] = (byte) seed;
      moveCmd[10] = 0x00;
      moveCmd[11] = 0x00;
      moveCmd[12] = 0x00;
      moveCmd[13] = 0x00;
      this.moveCommand = moveCmd;
      this.seed = seed;
    } else if (stage == 0x02) {
      PivoAuthentication authentication = new PivoAuthentication(version.getVersion());
      // Checks the code against the seed stored by stage 0x00. On success byte 5 is 0x01 and the
      // answer fills bytes 10 to 13 big-endian; on failure byte 5 and the payload stay 0.
      if (authentication.verifyAuthCode(version.getVersion(), seed, authCode)) {
        int authAnswer = authentication.getAuthAnswer(authentication.secretNum, randomNumber);
        moveCmd = new byte[14];
        moveCmd[0] = 0x05;
        moveCmd[1] = (byte) 0xaf;
        moveCmd[2] = (byte) 0x6f;
        moveCmd[3] = 0x02;
        moveCmd[4] = 0x00;
        moveCmd[5] = 0x01;
        moveCmd[6] = 0x00;
        moveCmd[7] = 0x00;
        moveCmd[8] = 0x00;
        moveCmd[9] = 0x00;
        moveCmd[10] = (byte) (authAnswer >> 24);
        moveCmd[11] = (byte) (authAnswer >> 16);
        moveCmd[12] = (byte) (authAnswer >> 8);
        moveCmd[13] = (byte) authAnswer;
        this.moveCommand = moveCmd;
      } else {
        moveCmd = new byte[14];
        moveCmd[0] = 0x05;
        moveCmd[1] = (byte) 0xaf;
        moveCmd[2] = (byte) 0x6f;
        moveCmd[3] = 0x02;
        moveCmd[4] = 0x00;
        moveCmd[5] = 0x00;
        moveCmd[6] = 0x00;
        moveCmd[7] = 0x00;
        moveCmd[8] = 0x00;
        moveCmd[9] = 0x00;
        moveCmd[10] = 0x00;
        moveCmd[11] = 0x00;
        moveCmd[12] = 0x00;
        moveCmd[13] = 0x00;
        this.moveCommand = moveCmd;
      }
    }
    return moveCmd;
  }

  /**
   * When isV0 holds, only the eleven base speeds count; when isAboveV0 holds, the 261-entry
   * getAllSpeeds list counts. If neither holds, every speed is rejected.
   */
  public boolean isSupportedSpeed(int speed) {
    return version.isV0() && contains(getBaseSpeeds(), speed)
        || version.isAboveV0() && contains(getAllSpeeds(), speed);
  }

}
