/*
 * Checks that resources resolve under the runner: the app's own string, an AppCompat attribute
 * through the app theme, and a section layout that inflates into the app's custom view classes.
 */
package com.prinorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.prinorix.app.App;
import com.prinorix.ui.view.custom.tv.TVFooter;
import com.prinorix.ui.view.custom.tv.TVSectionLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ResourcesTest {

    @Test
    public void theAppResolvesItsOwnAndAppCompatResources() {
        App app = App.getInstance();
        assertEquals("Prinorix TV", app.getString(R.string.app_name));
        ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.AppTheme);
        TypedValue value = new TypedValue();
        // resolveAttribute returns true only if the theme supplies the attribute; the true flag
        // also follows references.
        assertTrue(themed.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true));
    }

    @Test
    public void aSectionScreenInflatesWithItsOwnViews() {
        ContextThemeWrapper themed = new ContextThemeWrapper(App.getInstance(), R.style.AppTheme);
        // With a null parent, no layout parameters are applied; only the view classes are checked.
        View section = LayoutInflater.from(themed).inflate(R.layout.fragment_tv_section, null);
        assertTrue(section.findViewById(R.id.rows) instanceof TVSectionLinearLayout);
        assertTrue(section.findViewById(R.id.footerView) instanceof TVFooter);
    }
}
