/*
 * Runs the Backend around each test and checks that a launch from the launcher reaches the main
 * screen showing the Featured row within 20 seconds.
 */
package com.prinorix;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class StartTest {

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theLauncherOpensTheMainScreenWithTheFirstRow() {
        AppHost host = AppHost.launchToMainScreen();
        assertTrue(host.idleUntil(() -> host.visibleTexts().contains("Featured"), Duration.ofSeconds(20)));
    }
}
