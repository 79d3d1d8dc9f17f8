/*
 * Checks the 19.13 fixed point helpers against hand-worked values: conversion and rounding,
 * multiply, divide and square root, sine and cosine, and the rotation by degrees, whose result
 * rotate leaves in the static rotatedX and rotatedY fields.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The 19.13 fixed point rules that the ball's and the launcher's motion rest on.
 */
public class FixedMathTest {
  /**
   * 2 to the 13th, the value 1.0 with thirteen fraction bits.
   */
  private static final int ONE = 8192;

  @Test
  public void conversionsTruncateTowardZeroAndRoundHalvesAway() {
    assertEquals(-3 * ONE, FixedMath.toFixed(-3));
    // fromFixed(-1.5) gives -1, not the -2 that a plain arithmetic shift would give.
    assertEquals(-1, FixedMath.fromFixed(-ONE - ONE / 2));
    assertEquals(2 * ONE, FixedMath.roundFixed(ONE + ONE / 2));
    assertEquals(-2 * ONE, FixedMath.roundFixed(-ONE - ONE / 2));
    assertEquals(ONE + ONE / 2, FixedMath.parseFixed("1.5"));
    assertEquals(-(ONE / 4), FixedMath.parseFixed("-.25"));
  }

  @Test
  public void multiplyDivideAndSqrtKeepTheScale() {
    assertEquals(-3 * ONE, FixedMath.multiply(FixedMath.toFixed(-2), ONE + ONE / 2));
    assertEquals(ONE / 4, FixedMath.multiply(ONE / 2, ONE / 2));
    assertEquals(3 * ONE, FixedMath.divide(FixedMath.toFixed(6), FixedMath.toFixed(2)));
    assertEquals(-(ONE / 2), FixedMath.divide(ONE, FixedMath.toFixed(-2)));
    // Division by zero returns Integer.MAX_VALUE here rather than throwing.
    assertEquals(0x7fffffff, FixedMath.divide(ONE, 0));
    assertEquals(3 * ONE, FixedMath.sqrt(FixedMath.toFixed(9)), 4);
  }

  @Test
  public void sineAndCosineFollowTheQuadrants() {
    // Pi/2 times 8192, truncated; the delta of 16 allows about 0.002.
    int halfPi = 12867;
    assertEquals(ONE, FixedMath.sin(halfPi), 16);
    assertEquals(-ONE, FixedMath.sin(-halfPi), 16);
    assertEquals(0, FixedMath.cos(halfPi), 16);
    assertEquals(-ONE, FixedMath.cos(2 * halfPi), 16);
  }

  @Test
  public void rotationTakesWholeTurnsAndNegativeAngles() {
    // Each result is read from the static fields before the next call overwrites them.
    FixedMath.rotate(360, 100);
    assertEquals(100, FixedMath.rotatedX);
    assertEquals(0, FixedMath.rotatedY);
    FixedMath.rotate(-90, 100);
    assertEquals(0, FixedMath.rotatedX);
    assertEquals(-100, FixedMath.rotatedY);
  }
}
