/*
 * Opens 4chan and 8chan links the way another app would, and checks where each one leads. open()
 * resolves a BROWSABLE VIEW intent through the manifest's filters, requires CatalogActivity to
 * receive it, and builds that activity from the same intent. Board links show the board's posts
 * and title, and a thread link also starts the thread over its board. Other site pages finish the
 * catalog at once and pass the link through a chooser to an outside app.
 */
package one.phobos.omnichan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import one.phobos.omnichan.activities.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 4chan and 8chan links opened by other apps. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Board and thread links fetch posts, so the test server must run first.
     */
    @Before public void server() {
        TestServer.start();
    }

    /** Opens the link as the system does: the activity whose VIEW filter matches it. */
    private Activity open(String url) {
        // Adds BROWSABLE, as a browser does for web links, so only filters that accept that
        // category can match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Every link tested resolves to CatalogActivity, board or not; the activity itself then
        // decides what to do with it.
        assertEquals(CatalogActivity.class.getName(), r.activityInfo.name);
        return Robolectric.buildActivity(CatalogActivity.class, view).setup().get();
    }

    private static void waitForPosts(BoardActivity a) {
        TestSupport.waitUntil("posts", () -> !a.adapter.getCatalogPosts().isEmpty());
    }

    @Test public void boardAndThreadLinksOpenInTheApp() {
        CatalogActivity g = (CatalogActivity) open("https://boards.4chan.org/g/catalog");
        waitForPosts(g);
        // The posts arriving does not mean the title has arrived as well, so the title gets its
        // own wait.
        TestSupport.waitUntil("title", () -> !g.getBoardTitle().isEmpty()); // fetched off the main thread
        assertEquals("/g/ - Technology", g.getSupportActionBar().getTitle().toString());
        // 4000 is the first catalog post of /g/ on the test server.
        assertEquals("4000", g.adapter.getCatalogPosts().get(0).getNo());

        // 8chan board links end in index.html and must still yield the board.
        CatalogActivity omni = (CatalogActivity) open("https://8ch.net/omnichan/index.html");
        waitForPosts(omni);
        TestSupport.waitUntil("title", () -> !omni.getBoardTitle().isEmpty());
        assertEquals("/omnichan/ - Omnichan", omni.getSupportActionBar().getTitle().toString());

        // A thread link opens its board and, over it, the thread.
        CatalogActivity an = (CatalogActivity) open("https://boards.4chan.org/an/thread/1000/cat-thread");
        // The thread is started from the catalog, so its intent is taken from the catalog's shadow
        // and built by hand.
        Intent t = shadowOf(an).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), t.getComponent().getClassName());
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, t).setup().get();
        waitForPosts(thread);
        // The title comes from the thread and the subtitle is board and number. The slug in the
        // link plays no part in either.
        assertEquals("Cat thread", thread.getSupportActionBar().getTitle().toString());
        assertEquals("/an/1000", thread.getSupportActionBar().getSubtitle().toString());
    }

    @Test public void otherPagesGoToOtherApps() {
        // A browser is registered with a VIEW filter for http, so there is an app outside this one
        // to take pages that are no boards.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, f);

        Activity rules = open("https://www.4chan.org/rules");
        // A page that is no board finishes the catalog at once.
        assertTrue(rules.isFinishing());
        // Read from the application shadow, because the activity that started the chooser has
        // already finished.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.4chan.org/rules", target.getDataString());
        // The chooser's target carries the link unchanged and names the outside browser's package.
        assertEquals("com.example.browser", target.getPackage());
        // 8chan's own pages are no boards either.
        assertTrue(open("https://8ch.net/boards.html").isFinishing());
    }
}
