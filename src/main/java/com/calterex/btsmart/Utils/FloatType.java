/*
 * Decodes a raw 32-bit FLOAT: the constructor splits it with sign-extending shifts, and the value
 * is then worked out on each call.
 */
package com.calterex.btsmart.Utils;

import java.math.BigDecimal;

/**
 * The 32-bit FLOAT of IEEE 11073-20601 used by the Bluetooth health profiles: a signed 8-bit
 * exponent in the top byte and a signed 24-bit mantissa below it, the value being mantissa times
 * ten to the exponent. The special mantissas give NaN and the infinities instead of numbers.
 */
public class FloatType {

    private static final int MANTISSA_NAN = 0x007FFFFF;
    private static final int MANTISSA_NRES = -0x00800000;
    private static final int MANTISSA_RESERVED = -0x007FFFFF;
    private static final int MANTISSA_POSITIVE_INFINITY = 0x007FFFFE;
    private static final int MANTISSA_NEGATIVE_INFINITY = -0x007FFFFE;

    private final int mMantissa;
    private final int mExponent;

    public FloatType(int raw) {
        // The arithmetic shift keeps the sign, so raw 0xFF00016E gives exponent -1.
        mExponent = raw >> 24;
        // Shifting up and back down sign-extends bit 23: 0xFFFFFF83 gives -125, and 0xFF00016E
        // gives 366.
        mMantissa = (raw << 8) >> 8;
    }

    public float getMagnitude() {
        return (float) doubleValueRepresentation();
    }

    public double doubleValueRepresentation() {
        switch (mMantissa) {
            case MANTISSA_NAN:
            case MANTISSA_NRES:
            case MANTISSA_RESERVED:
                return Double.NaN;
            case MANTISSA_POSITIVE_INFINITY:
                return Double.POSITIVE_INFINITY;
            case MANTISSA_NEGATIVE_INFINITY:
                return Double.NEGATIVE_INFINITY;
            default:
                // The scaling is done exactly in decimal, so 366 with exponent -1 is rounded to
                // double only once, as 36.6.
                return BigDecimal.valueOf(mMantissa).scaleByPowerOfTen(mExponent).doubleValue();
        }
    }
}
