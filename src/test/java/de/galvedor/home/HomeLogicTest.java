/*
 * Checks HomeLogic's server-free helpers: the home limit derived from a list of granted nodes and
 * a default, and the normalising and validation of home names.
 */
package de.galvedor.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HomeLogicTest {

    @Test
    void limitTakesTheHighestNodeOrUnlimited() {
        assertEquals(3, HomeLogic.limit(List.of(), 3));
        assertEquals(5, HomeLogic.limit(List.of("awd.home.limit.5", "awd.home.limit.2"), 3));
        // A limit below the default, or a suffix that is not a number, leaves the default: 1 is
        // less than 3, and vip is skipped.
        assertEquals(3, HomeLogic.limit(List.of("awd.home.limit.1", "awd.home.limit.vip"), 3));
        assertEquals(-1, HomeLogic.limit(List.of("awd.home.limit.9", "awd.home.unlimited"), 3));
        // unlimited wins in either order, giving -1.
        assertEquals(-1, HomeLogic.limit(List.of("awd.home.unlimited", "awd.home.limit.9"), 3));
    }

    @Test
    void namesAreTrimmedLowercasedAndChecked() {
        assertEquals("base", HomeLogic.normalize("  Base "));
        assertEquals("", HomeLogic.normalize(null));
        assertTrue(HomeLogic.validName("my_home-2"));
        assertTrue(HomeLogic.validName("a".repeat(32)));
        // 32 characters is the longest valid name.
        assertFalse(HomeLogic.validName("a".repeat(33)));
        assertFalse(HomeLogic.validName(""));
        assertFalse(HomeLogic.validName("my home"));
    }
}
