/*
 * Enables the plugin with a server webhook and server logging on, checks that the five data files
 * exist and that a started post arrives, then stops the host and expects a stopped message.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartStopTest {

    @Test
    void enableWritesTheFilesAndPostsStartAndStop() throws Exception {
        try (TestServer s = TestServer.start("webhooks.server", TestServer.HOOK, "logging.server.enabled", true)) {
            for (String f : new String[] {"config.yml", "admins.yml", "exempt.yml", "watch.yml", "custom-loggers.yml"}) {
                assertTrue(new File(s.data, f).isFile(), f);
            }
            s.awaitPost("Server started");
            s.host.stop();
            // Clearing host keeps close from stopping the host a second time.
            s.host = null;
            // Posted synchronously while disabling, so it is there once stop returns.
            assertTrue(s.contents().contains("🖥️ Server stopped"), s.contents().toString());
        }
    }
}
