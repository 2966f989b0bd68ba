/*
 * Exercises the app's system-search provider from end to end and checks which requests it refuses.
 * The first test reads the searchable XML named by the splash activity's meta-data and builds the
 * suggest content URI from its authority and path. It queries that URI through the content
 * resolver on a background thread, flattens the cursor into string maps, and then fires the intent
 * the search UI would send for the first row. The second test calls the provider directly, with
 * URIs built from the application id. The backend is stopped in finally, so a failed assertion
 * still releases it.
 */
package com.prinorix.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.AppHost;
import com.prinorix.AppRunner;
import com.prinorix.BuildConfig;
import com.prinorix.globalsearch.GlobalSearchProvider;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.episode.BaseEpisodeAssetsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.Backend;

/** The TV's system search: it asks the app's provider for suggestions, and a pick opens the item in the app. */
@RunWith(AppRunner.class)
public class GlobalSearchTest {

    @Test
    public void theProviderAnswersWithVideoRowsAndAPickOpensTheItem() throws Exception {
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launchToMainScreen();
            Map<String, String> searchable = searchableConfig();

            // The system queries from its own thread, as SearchManager builds the query from the searchable config.
            Uri.Builder uri = new Uri.Builder().scheme("content").authority(searchable.get("searchSuggestAuthority"));
            if (searchable.get("searchSuggestPath") != null) {
                uri.appendEncodedPath(searchable.get("searchSuggestPath"));
            }
            uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
            AtomicReference<List<Map<String, String>>> rows = new AtomicReference<>();
            AtomicReference<RuntimeException> failure = new AtomicReference<>();
            // The result and any failure cross from the worker thread through AtomicReferences,
            // and the test thread reads them only once the wait sees either one set. The words
            // travel as the selection argument "long road", which fills the config's selection.
            new Thread(() -> {
                try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri.build(), null,
                        searchable.get("searchSuggestSelection"), new String[]{"long road"}, null)) {
                    // rows() reads every column as a string, so numeric columns such as the year
                    // and duration compare as text.
                    rows.set(rows(cursor));
                } catch (RuntimeException e) {
                    failure.set(e);
                }
            }).start();
            host.idleUntil(() -> rows.get() != null || failure.get() != null, Duration.ofSeconds(20));
            // The provider's exception is rethrown on the test thread, so the test fails with its
            // real cause rather than on a null result list.
            if (failure.get() != null) {
                throw failure.get();
            }

            // Videos only (the film and its trailer), each with the columns the TV's search shows.
            assertEquals(2, rows.get().size());
            // The rows are compared in the provider's order: the film first and its trailer
            // second.
            Map<String, String> film = rows.get().get(0);
            assertEquals("mov-1", film.get(BaseColumns._ID));
            assertEquals("The Long Road", film.get(SearchManager.SUGGEST_COLUMN_TEXT_1));
            assertEquals("Two brothers drive home.", film.get(SearchManager.SUGGEST_COLUMN_TEXT_2));
            // Only the scheme of the card image is checked, not the rest of the address.
            assertTrue(film.get(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE).startsWith("http://"));
            assertEquals("2021", film.get(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR));
            assertEquals("10000", film.get(SearchManager.SUGGEST_COLUMN_DURATION));
            // The intent data id equals _ID, and it is the value the pick below appends to the
            // intent data.
            assertEquals("mov-1", film.get(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
            assertEquals("The Long Road (Trailer)", rows.get().get(1).get(SearchManager.SUGGEST_COLUMN_TEXT_1));

            // A pick: the search UI sends the searchable's action with its data and the row's id appended.
            Intent pick = new Intent(searchable.get("searchSuggestIntentAction"),
                    Uri.parse(searchable.get("searchSuggestIntentData") + "/" + Uri.encode(film.get(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))))
                    .setComponent(searchableActivity())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With id mov-1, the config's intent data, a slash and the encoded id must join to
            // exactly this string; Uri.encode leaves letters, digits and the hyphen unchanged.
            assertEquals("tv_global_search://mov-1", pick.getDataString());
            // The activity is started from the application context, which is why NEW_TASK is added
            // above.
            RuntimeEnvironment.getApplication().startActivity(pick);
            // host.screen() is the failure message; success needs both the main activity and an
            // episode-assets fragment on top.
            assertTrue(host.screen(), host.idleUntil(() -> host.current() instanceof CODESMainActivity
                    && top(host) instanceof BaseEpisodeAssetsFragment, Duration.ofSeconds(30)));
            assertTrue(host.visibleTexts().contains("The Long Road"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void otherAddressesAndAQueryWithoutWordsAreRefused() {
        // The provider is built directly, with no content resolver in between, so only its own URI
        // matching and argument checks run.
        GlobalSearchProvider provider = new GlobalSearchProvider();
        Uri suggest = Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".global_search/search/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, provider.getType(suggest));
        // A selection with a placeholder but no arguments carries no words, and the provider must
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> provider.query(suggest, null, " ?", null, null));
        Uri other = Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".global_search/videos");
        // A path other than the suggest path is refused even when words are given, and getType
        // refuses it as well.
        assertThrows(IllegalArgumentException.class, () -> provider.query(other, null, " ?", new String[]{"road"}, null));
        assertThrows(IllegalArgumentException.class, () -> provider.getType(other));
    }

    /**
     * The same component serves to read the meta-data and as the target of the pick intent.
     */
    private static ComponentName searchableActivity() throws PackageManager.NameNotFoundException {
        return new ComponentName(RuntimeEnvironment.getApplication(), "com.prinorix.ui.SplashActivity");
    }

    /** The searchable config that the launcher activity's meta-data names, as the system reads it. */
    private static Map<String, String> searchableConfig() throws Exception {
        // Without GET_META_DATA, metaData would be null and the lookup of the searchable resource
        // below would fail.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(searchableActivity(), PackageManager.GET_META_DATA);
        int resource = info.metaData.getInt("android.app.searchable");
        Map<String, String> config = new HashMap<>();
        try (XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(resource)) {
            // Every searchable start tag in the document adds its attributes to the map, and a
            // later duplicate overwrites an earlier value.
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG && "searchable".equals(parser.getName())) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // The keys are attribute names as the parser reports them, such as
                        // searchSuggestAuthority, which the test reads back.
                        config.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
            }
        }
        // The authority is the one attribute that every later step needs, so the test fails here
        // at once when it is missing.
        assertNotNull(config.get("searchSuggestAuthority"));
        return config;
    }

    private static List<Map<String, String>> rows(Cursor cursor) {
        List<Map<String, String>> rows = new ArrayList<>();
        // The cursor starts before its first row, so moveToNext visits every row; an empty cursor
        // gives an empty list.
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            for (String column : cursor.getColumnNames()) {
                row.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Fragment top(AppHost host) {
        List<Fragment> fragments = ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments();
        // This returns null when no fragment exists; instanceof then yields false, so the wait
        // keeps polling instead of throwing.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
