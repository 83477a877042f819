/*
 * An empty config file leaves auto-pause at its default of on, and the server starts asleep.
 */
package de.galnora.autohibernate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EmptyConfigTest {

    @Test
    void emptyConfigKeepsAutoPauseOnAndStartsAsleep() throws Exception {
        TestServer.start("");
        assertTrue(HibernationEngine.isAutoPauseEnabled());
        TestServer.assertAsleep();
    }
}
