/*
 * Checks pure rules with no Android involved: Russian plural forms from Plural.ru, version
 * comparison and percentage rollout in Updates, and log line scrubbing in Scrub. Each test passes
 * fixed inputs and compares exact results, so changing any of these rules means updating the
 * expected values here.
 */
package asia.systemx.core

import asia.systemx.core.device.Scrub
import asia.systemx.core.device.Updates
import asia.systemx.core.net.Plural
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pure rules: Russian plurals, release comparison and rollout, log scrubbing. */
class RulesTest {
    @Test fun pluralRu() {
        // 11 takes the many form although it ends in 1, while 21 takes the one form again, so the
        // teens are handled apart from their last digit.
        assertEquals(listOf("one", "few", "many", "many", "one", "few"),
            listOf(1, 2, 5, 11, 21, 22).map { Plural.ru(it, "one", "few", "many") })
    }

    @Test fun newerComparesNumericParts() {
        assertTrue(Updates.newer("1.9", "1.10"))
        // A trailing zero part counts as equal, and a non-numeric part compares below a number.
        assertFalse(Updates.newer("1.2", "1.2.0"))
        assertFalse(Updates.newer("2.0.1", "2.0"))
        assertTrue(Updates.newer("1.x", "1.1"))
    }

    @Test fun rolloutIsStableShare() {
        assertTrue(Updates.inRollout(12345, 100))
        assertFalse(Updates.inRollout(12345, 0))
        // bucket of 0 is 11: inside a 12 % rollout, outside 11 %
        assertTrue(Updates.inRollout(0, 12))
        assertFalse(Updates.inRollout(0, 11))
        assertEquals(50, (0 until 100).count { Updates.inRollout(it, 50) })
    }

    @Test fun scrubLine() {
        assertEquals("звонок «…» на <номер>, <почта>",
            Scrub.line("звонок \"Иван +7 701 123-45-67\" на +7 (701) 123-45-67, ivan.p@mail.kz"))
        assertEquals("ok 12345", Scrub.line("ok 12345"))
        assertEquals(300, Scrub.line("x".repeat(500)).length)
    }
}
