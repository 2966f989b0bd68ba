/*
 * Checks that the app's configuration targets the local Backend and that data flows from it. The
 * Backend starts before each test and stops after it. The test initializes the app and registers
 * itself on EventBus, which must happen before the configuration load is started so the event
 * isn't missed. It then idles until onLoaded has stored the event, takes the first section's first
 * row, and loads that row's items through the request executor.
 */
package com.prinorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prinorix.app.App;
import com.prinorix.app.AppInitializer;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.manager.configuration.AppConfiguration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.Backend;

@RunWith(AppRunner.class)
public class BackendConfigurationTest {

    private Backend backend;
    /**
     * Written by onLoaded and polled by the idle loop until it is non-null.
     */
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
    public void thePlistsPointAtTheStandInWhoseConfigurationAndRowsArrive() throws Exception {
        AppConfiguration config = App.graph().configurationManager().getConfig();
        // The expected host carries this run's port; with port 8080, for example, it must read
        // "localhost:8080".
        assertEquals("localhost:" + backend.port(), config.getNetwork().getHost());
        new AppInitializer(App.getInstance()).initializeApplication();
        EventBus.getDefault().register(this);
        App.graph().configurationManager().loadInitialConfiguration();
        new AppHost().idleUntil(() -> loaded.get() != null, Duration.ofSeconds(20));
        assertNotNull(loaded.get().getConfiguration());
        // Throws if the first section has no items, which fails the test.
        Row featured = loaded.get().getConfiguration().sections.get(0).getItems().get(0);
        assertEquals("Featured", featured.getTitle());

        // A row's request through the app's executor returns the stand-in's items.
        AtomicReference<ContentResponseContainer<CODESContentObject>> rows = new AtomicReference<>();
        // Requests page 0 of the row; the callback stores the response container for the wait
        // below.
        App.graph().requestExecutor().loadDataAsync(featured, 0, rows::set);
        new AppHost().idleUntil(() -> rows.get() != null, Duration.ofSeconds(20));
        List<String> names = new ArrayList<>();
        rows.get().getData().getObjects().forEach(item -> names.add(item.getName()));
        assertTrue(names.toString(), names.contains("The Dark Lamp"));
    }
}
