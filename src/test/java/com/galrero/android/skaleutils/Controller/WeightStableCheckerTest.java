/*
 * Feeds WeightStableChecker sequences of readings and checks both isStable and the listener's
 * callbacks. JUnit builds a new instance per test, so each test starts with a fresh checker and an
 * empty list.
 */
package com.galrero.android.skaleutils.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeightStableCheckerTest {

    private final List<Boolean> mChanges = new ArrayList<Boolean>();
    /**
     * Records every callback in order, so the tests can tell a change of state from one that never
     * fired.
     */
    private final WeightStableChecker mChecker = new WeightStableChecker(new WeightStableChecker.Listener() {
        public void onStableChange(boolean isStable) {
            mChanges.add(isStable);
        }
    });

    private void check(float... values) {
        for (float value : values)
            mChecker.check(value);
    }

    @Test
    public void stableAfterMoreThanFiveSmallStepsAndUnstableOnlyOverTheWiderZone() {
        // Five readings with 0.1 steps are not enough and the sixth, 0.5, is; steps of 0.25 then
        // keep it stable, while the 0.35 step from 1.0 breaks it.
        check(0f, 0.1f, 0.2f, 0.3f, 0.4f);
        assertFalse(mChecker.isStable());
        check(0.5f);
        assertTrue(mChecker.isStable());
        check(0.75f, 1.0f);
        assertTrue(mChecker.isStable());
        check(1.35f);
        assertFalse(mChecker.isStable());
        assertEquals(Arrays.asList(true, false), mChanges);
    }

    @Test
    public void stepsBetweenTheZonesNeitherCountNorResetButAJumpResets() {
        check(0f, 0f, 0f, 0.25f, 0.25f, 0.25f);
        assertFalse(mChecker.isStable());
        check(0.25f);
        assertTrue(mChecker.isStable());

        mChecker.setUnstable();
        // setUnstable fires no callback, as the list ending true, true shows; the 0.35 jump to 0.6
        // resets the count, so six more readings of 0.6 are needed.
        check(0.25f, 0.25f, 0.25f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f);
        assertFalse(mChecker.isStable());
        check(0.6f);
        assertTrue(mChecker.isStable());
        assertEquals(Arrays.asList(true, true), mChanges);
    }

    @Test
    public void deadZoneSetsBothZones() {
        mChecker.setStableDeadZone(1f);
        // With a dead zone of 1, steps of 0.9 count toward stability, a 1.4 step keeps it stable
        // and a 1.6 step breaks it.
        check(0.9f, 1.8f, 2.7f, 3.6f, 4.5f, 5.4f);
        assertTrue(mChecker.isStable());
        check(6.8f);
        assertTrue(mChecker.isStable());
        check(8.4f);
        assertFalse(mChecker.isStable());
    }
}
