package com.prinorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.prinorix.app.App;
import com.prinorix.app.AppInitializer;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.manager.configuration.AppConfiguration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class BackendConfigurationTest {

    private Backend backend;
    private final AtomicReference<InitialConfigurationLoadedEvent> loaded = new AtomicReference<>();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Subscribe
    public void onLoaded(InitialConfigurationLoadedEvent event) {
        loaded.set(event);
    }

    @Test
    public void thePlistsPointAtTheStandInWhoseConfigurationArrives() {
        AppConfiguration config = App.graph().configurationManager().getConfig();
        assertEquals("localhost:" + backend.port(), config.getNetwork().getHost());
        new AppInitializer(App.getInstance()).initializeApplication();
        EventBus.getDefault().register(this);
        App.graph().configurationManager().loadInitialConfiguration();
        new AppHost().idleUntil(() -> loaded.get() != null, Duration.ofSeconds(20));
        assertNotNull(loaded.get().getConfiguration());
        assertFalse(loaded.get().getConfiguration().sections.isEmpty());
    }
}
