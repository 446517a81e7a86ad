/*
 * Computes both sides of the challenge with rotators above V1 from one per-version secret.
 * secretOf mixes the version into a constant with int arithmetic that wraps on overflow.
 * verifyAuthCode checks a rotator's code for a seed, and getAuthAnswer answers its random number.
 */
package app.pivo.android.prosdk;

/**
 * This library's own challenge rule for rotators above V1. Each firmware version has a secret
 * number; the rotator proves it holds it by the code it derives from the seed the library sent,
 * and the library answers the rotator's random number from the same secret.
 */
public class PivoAuthentication {

    public int secretNum;

    public PivoAuthentication(int version) {
        secretNum = secretOf(version);
    }

    private static int secretOf(int version) {
        return 0x5EC2E7A1 ^ (version * 0x9E3779B9);
    }

    /**
     * True when authCode is the code that a rotator of this version derives from seed.
     */
    public boolean verifyAuthCode(int version, int seed, int authCode) {
        // Recomputes the secret from version, so the secretNum field plays no part in this check.
        return authCode == Integer.rotateLeft(seed ^ secretOf(version), 7);
    }

    /**
     * The answer to the rotator's random number.
     */
    public int getAuthAnswer(int secretNum, int randomNumber) {
        return Integer.rotateLeft(randomNumber, 13) ^ secretNum;
    }
}
