/**
 * Turns a sine and cosine into an angle in degrees using an arcsine table built once at class
 * load, with the cosine's sign choosing the quadrant.
 */
public final class ArcSineTable {

  private static final float[] arcSineTable = new float[1030];

  static {
    // Entry i holds the angle in 0..90 whose sine is i/1024, found by bisection until the interval
    // is under 0.01 degrees.
    for (int i = arcSineTable.length; i-- > 0; ) {
      float lo = 0.0f;
      float hi = 90.0f;
      float angle = 0.0f;

      while (hi - lo > 0.01) {
        angle = (hi + lo) / 2.0f;

        if (
          (float) Math.sin(Math.toRadians(angle)) > i / 1024.0f
        ) {
          hi = angle;
        } else {
          lo = angle;
        }
      }

      arcSineTable[i] = angle;
    }
  }

  public static float angleFromSine(float sineValue, float cosineValue) {
    if (sineValue < 0.0f) {
      if (sineValue < -1.0f) {
        sineValue = -1.0f;
      }

      if (cosineValue > 0.0f) {
        return -arcSineTable[(int) (-sineValue * 1024.0f)];
      }

      // With sine -0.5 and a non-positive cosine, index 512 holds about 30, giving -150.
      return arcSineTable[(int) (-sineValue * 1024.0f)] - 180.0f;
    }

    if (sineValue > 1.0f) {
      sineValue = 1.0f;
    }

    if (cosineValue > 0.0f) {
      return arcSineTable[(int) (sineValue * 1024.0f)];
    }

    return 180.0f - arcSineTable[(int) (sineValue * 1024.0f)];
  }
}
