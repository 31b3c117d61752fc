/*
 * Tests the filters screen reached from settings and the pattern rule it rests on. addFilter
 * drives the add dialog: it fills in the pattern and sample text, sets the regex and ignore-case
 * boxes to the same flag, reads which result label is visible and confirms. The first test adds,
 * lists and removes filters, loads a catalog from TestServer to see the remaining filter hide a
 * thread, then clears every filter. The second test builds Filter objects directly and checks
 * getFilterRegex for whole-word, case and regex behaviour.
 */
package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import one.phobos.omnichan.activities.CatalogActivity;
import one.phobos.omnichan.activities.FilterActivity;
import one.phobos.omnichan.activities.SettingsActivity;
import one.phobos.omnichan.cache.CacheKt;
import one.phobos.omnichan.models.Filter;
import one.phobos.omnichan.models.Post;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The filters screen and the filter matching rule it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the patterns from the shared cache rather than from the screen, so it shows what was
     * saved and in what order.
     */
    private static List<String> stored(FilterActivity a) {
        return CacheKt.getCache(a).getFilters().stream().map(Filter::getPattern)
                .collect(java.util.stream.Collectors.toList());
    }

    /** Adds a filter through the FAB dialog, checking which live-test label shows after typing. */
    private static void addFilter(FilterActivity a, String pattern, String test, boolean regex, String shown) {
        a.findViewById(R.id.addFilterButton).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.regexText)).setText(pattern);
        ((EditText) d.findViewById(R.id.testText)).setText(test);
        ((CheckBox) d.findViewById(R.id.isRegex)).setChecked(regex);
        ((CheckBox) d.findViewById(R.id.ignoreCase)).setChecked(regex);
        // Idling lets the dialog's live test refresh its labels after the text and boxes change.
        idle();
        TextView yes = d.findViewById(R.id.yesmatch);
        TextView no = d.findViewById(R.id.nomatch);
        // The result is "match" if yesmatch is visible, otherwise "no match" if nomatch is
        // visible, otherwise "none".
        assertEquals(shown, yes.getVisibility() == View.VISIBLE ? "match" : no.getVisibility() == View.VISIBLE ? "no match" : "none");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsFiltersScreenAddsRemovesAndClears() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is found under the empty tag, and the filters preference's click
        // listener starts FilterActivity.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("");
        Preference p = f.findPreference("filters");
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent next = shadowOf(settings).getNextStartedActivity();
        FilterActivity a = Robolectric.buildActivity(FilterActivity.class, next).setup().get();

        // Plain text matches whole words only; the live test says so while typing.
        addFilter(a, "cat", "concat", false, "no match");
        addFilter(a, "dogs?", "HOTDOG", true, "match");
        assertEquals(Arrays.asList("cat", "dogs?"), stored(a));
        RecyclerView list = a.findViewById(R.id.filterList);
        // Measuring and laying out the list by hand makes the RecyclerView create its child views,
        // so that rows can be read.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getChildCount());
        assertEquals("cat", ((TextView) list.getChildAt(0).findViewById(R.id.filterPattern)).getText().toString());

        // Removing the first row deletes "cat" from both the cache and the adapter.
        list.getChildAt(0).findViewById(R.id.removeFilter).performClick();
        idle();
        assertEquals(Arrays.asList("dogs?"), stored(a));
        assertEquals(1, list.getAdapter().getItemCount());

        // The catalog leaves out the threads the remaining filter matches ("Dog thread").
        TestServer.start();
        Intent row = new Intent().putExtra("board", "/an/").putExtra("title", "Animals & Nature").putExtra("chan", "4chan");
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, row).setup().get();
        // The catalog loads asynchronously; getCatalogPosts stays null until the load has
        // finished.
        TestSupport.waitUntil("catalog", () -> catalog.getCatalogPosts() != null);
        assertEquals(Arrays.asList("Cat thread"), catalog.getCatalogPosts().stream().map(Post::getSubject)
                .collect(java.util.stream.Collectors.toList()));

        // Clearing all empties the stored filters and closes the screen.
        shadowOf(a).clickMenuItem(1122); // "Clear All"
        assertEquals(0, stored(a).size());
        assertTrue(a.isFinishing());
    }

    @Test
    public void filterRegexMatchesWholeWordsUnlessRegexAndFollowsCase() {
        List<Integer> both = Arrays.asList(Filter.FILTER_SUBJECT, Filter.FILTER_COMMENT);
        // The last two flags act as regex and ignore-case, as the cases below bear out; with both
        // false, "cat" matches only as a whole word and only in its own case.
        Filter word = new Filter("cat", Arrays.asList(), true, Arrays.asList(), true, 0, both, false, false);
        assertTrue(word.getFilterRegex().containsMatchIn("a cat sat"));
        assertFalse(word.getFilterRegex().containsMatchIn("concat"));
        assertFalse(word.getFilterRegex().containsMatchIn("a Cat sat"));
        // Without regex the dot is literal, so "c.t" matches "C.T" regardless of case but does not
        // match "cat".
        Filter wordIgnoreCase = new Filter("c.t", Arrays.asList(), true, Arrays.asList(), true, 0, both, false, true);
        assertTrue(wordIgnoreCase.getFilterRegex().containsMatchIn("C.T here"));
        assertFalse(wordIgnoreCase.getFilterRegex().containsMatchIn("cat"));
        Filter regex = new Filter("c.t", Arrays.asList(), true, Arrays.asList(), true, 0, both, true, false);
        // As a regex, "c.t" matches the "cat" inside "concat" with no word bounds, but case still
        // counts, so "CAT" does not match.
        assertTrue(regex.getFilterRegex().containsMatchIn("concat"));
        assertFalse(regex.getFilterRegex().containsMatchIn("CAT"));
    }
}
