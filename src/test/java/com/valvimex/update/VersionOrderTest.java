/*
 * Checks UpdateChecker.isNewer. Versions compare segment by segment as numbers, and a missing
 * segment equals 0. A -SNAPSHOT or +build suffix does not count, so 1.3-beta still beats 1.2.9,
 * and 1.x is not newer than 1.0.
 */
package com.valvimex.update;

import static com.valvimex.update.UpdateChecker.isNewer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionOrderTest {

    @Test
    void versionsCompareBySegmentNumbersIgnoringSuffixes() {
        assertTrue(isNewer("1.2.10", "1.2.9"));
        assertFalse(isNewer("1.2.9", "1.2.10"));
        assertTrue(isNewer("2", "1.9.9"));
        assertFalse(isNewer("1.2", "1.2.0"));
        assertFalse(isNewer("1.2.0", "1.2"));
        assertTrue(isNewer("1.2.1", "1.2"));
        assertFalse(isNewer("1.2.3-SNAPSHOT", "1.2.3"));
        assertFalse(isNewer("1.2.3+build.7", "1.2.3"));
        assertTrue(isNewer("1.3-beta", "1.2.9"));
        assertFalse(isNewer("1.x", "1.0"));
    }
}
