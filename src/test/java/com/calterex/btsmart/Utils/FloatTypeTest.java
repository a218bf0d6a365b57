/*
 * Checks that FloatType turns five reserved raw values into NaN or an infinity, reading them
 * through doubleValueRepresentation and getMagnitude.
 */
package com.calterex.btsmart.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FloatTypeTest {

    @Test
    public void specialMantissasAreNotNumbers() {
        assertTrue(Double.isNaN(new FloatType(0x007FFFFF).doubleValueRepresentation()));
        assertTrue(Double.isNaN(new FloatType(0x00800000).doubleValueRepresentation()));
        assertTrue(Double.isNaN(new FloatType(0x00800001).doubleValueRepresentation()));
        // Positive infinity is read as a double and negative infinity as a float, so each accessor
        // gets one infinite case.
        assertEquals(Double.POSITIVE_INFINITY, new FloatType(0x007FFFFE).doubleValueRepresentation(), 0);
        assertEquals(Float.NEGATIVE_INFINITY, new FloatType(0x00800002).getMagnitude(), 0);
    }
}
