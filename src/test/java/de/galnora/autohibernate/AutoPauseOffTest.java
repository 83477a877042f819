/*
 * Starts the server with a config that turns auto-pause off, then checks that it stays awake both
 * at start and when its last connection closes.
 */
package de.galnora.autohibernate;

import static de.galnora.autohibernate.TestServer.assertTicking;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A server whose config turns auto-pause off. */
class AutoPauseOffTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("{\"autoPauseEnabled\": false}");
    }

    @Test
    void startsAwakeAndTicks() throws Exception {
        assertTicking();
        assertEquals("[AutoHibernate] Auto-Pause: Off | State: Awake", TestServer.console("autohibernate"));
    }

    @Test
    void closingTheLastConnectionKeepsTheServerAwake() throws Exception {
        TestServer.connect().close();
        // The 300 ms pause gives the mod time to react to the close before the checks.
        Thread.sleep(300);
        assertFalse(HibernationEngine.isHibernating());
        assertTicking();
    }
}
