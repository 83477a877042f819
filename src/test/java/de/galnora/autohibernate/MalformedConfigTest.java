/*
 * A config whose JSON is cut off leaves auto-pause at its default of on, and the server still
 * starts asleep.
 */
package de.galnora.autohibernate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MalformedConfigTest {

    @Test
    void malformedConfigKeepsDefaultsAndStartsAsleep() throws Exception {
        TestServer.start("{\"autoPauseEnabled\": fals");
        assertTrue(HibernationEngine.isAutoPauseEnabled());
        TestServer.assertAsleep();
    }
}
