package com.melretia.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeChecksTest {

    @Test
    public void pausedAndStoppedStatesAreTheSpecialThirtySixPair() {
        // Pause is refused in states 36 and 50 (SessionWheelFragment.pauseSession).
        assertTrue(CodeChecks.isSpecialThirtySix(36));
        assertTrue(CodeChecks.isSpecialThirtySix(50));
        assertFalse(CodeChecks.isSpecialThirtySix(2));
    }
}
