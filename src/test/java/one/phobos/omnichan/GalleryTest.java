/*
 * Drives a thread screen against the local TestServer, opens the image gallery from it and checks
 * paging, gestures and the gallery's menu actions. The system never launches the gallery here:
 * each test takes the intent the thread started and builds ViewPagerActivity from it, so the
 * gallery sees exactly the extras the thread put there. Touch helpers send MotionEvents at a
 * view's centre and advance the paused main-looper clock between them, so gesture timeouts pass
 * without real sleeping. page() picks the fragment actually on screen, because the pager keeps
 * neighbouring pages alive at the same time.
 */
package one.phobos.omnichan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.piasy.biv.view.BigImageView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import one.phobos.omnichan.activities.*;
import one.phobos.omnichan.addboard.*;
import one.phobos.omnichan.models.PhotoInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The gallery opened from a thread, its pages, gestures and image actions. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Runs before every test, so that the thread loads in openThread have a server to fetch from.
     */
    @Before public void server() {
        TestServer.start();
    }

    /**
     * Uses the same board, chan and thread extras a catalog tap sends, then polls until the
     * adapter holds posts. Idling the main looper afterwards runs work posted while the posts
     * arrived before the caller reads any row.
     */
    static ThreadActivity openThread(String chan, String board, String no) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("board", board).putExtra("chan", chan).putExtra("thread", no);
        ThreadActivity t = Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
        TestSupport.waitUntil("thread posts", () -> !t.adapter.getCatalogPosts().isEmpty());
        ShadowLooper.idleMainLooper();
        return t;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and this then
     * throws NullPointerException. Callers therefore scroll to the position and wait before
     * calling it.
     */
    static View row(BoardActivity a, int position) {
        return ((RecyclerView) a.findViewById(R.id.catalog)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen's real options menu item. */
    static MenuItem menuItem(Activity a, int id) {
        // A board screen's toolbar already holds its inflated menu. For any other activity, a
        // throwaway PopupMenu is filled by the activity's own onCreateOptionsMenu, which gives the
        // real item ids without showing a menu.
        if (a instanceof BoardActivity) return ((Toolbar) a.findViewById(R.id.toolbar_board)).getMenu().findItem(id);
        PopupMenu p = new PopupMenu(a, a.getWindow().getDecorView());
        a.onCreateOptionsMenu(p.getMenu());
        return p.getMenu().findItem(id);
    }

    /**
     * Idles first, because a click may post its startActivity call instead of making it at once.
     * Returns null when nothing was started.
     */
    static Intent started(Activity a) {
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Dispatches through the root view in window coordinates, so the event takes the full dispatch
     * path and reaches whichever view is on top at that point. All events of one gesture share the
     * same down time, and the event time is the current uptime.
     */
    private static void touch(View v, int action, long down) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
    }

    /**
     * The 50 ms between down and up advances the looper clock, so a gesture detector sees a short
     * press rather than a long press.
     */
    private static void tap(View v) {
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down);
        wait(50);
        touch(v, MotionEvent.ACTION_UP, down);
    }

    /**
     * The two taps, 100 ms apart, fall inside the double-tap window. The closing 500 ms lets a
     * zoom animation finish before the caller reads the scale.
     */
    private static void doubleTap(View v) {
        tap(v);
        wait(100);
        tap(v);
        wait(500);
    }

    /**
     * Moves Robolectric's main-looper clock forward by ms and runs everything due within that
     * span. No real time passes.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page on screen, if it is of this type. */
    private static Fragment page(ViewPagerActivity a, Class<?> type) {
        // Type alone is not enough, since neighbouring pages of the same type exist too. The shown
        // page is the one whose left edge equals the pager's horizontal scroll. AssertionError is
        // thrown when no page matches.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            if (type.isInstance(f) && v != null && v.getLeft() == ((View) v.getParent()).getScrollX()) return f;
        }
        throw new AssertionError("no page of type " + type.getSimpleName());
    }

    /**
     * Jumps without a smooth scroll. The short wait lets the page change be handled and the pages
     * around the new one be created.
     */
    private static void swipe(ViewPager pager, int to) {
        pager.setCurrentItem(to, false);
        wait(100);
    }

    /**
     * Joins title and subtitle with a space. For example, "second.png" and "3/5" give "second.png
     * 3/5".
     */
    private static String title(ViewPagerActivity g) {
        return g.getSupportActionBar().getTitle() + " " + g.getSupportActionBar().getSubtitle();
    }

    @Test public void galleryFromExtraImageSwipesScrollsAndClosesOnTap() {
        ThreadActivity thread = openThread("8chan", "/omnichan/", "1");
        RecyclerView list = thread.findViewById(R.id.catalog);
        // Waits until the first row's thumbnail has a drawable, so the thread's images have
        // started loading before rows are clicked.
        TestSupport.waitUntil("thumbnail", () -> ((ImageView) row(thread, 0).findViewById(R.id.thumbnail)).getDrawable() != null);
        // Row 2 may lie off screen, so scrolling and a short wait lay it out before row() looks it
        // up.
        list.scrollToPosition(2);
        wait(100);
        row(thread, 2).findViewById(R.id.extraImage1).performClick();
        Intent i = started(thread);
        // The default is true, so this fails both when the flag is missing and when it is set.
        assertFalse(i.getBooleanExtra("isCatalog", true));
        // Kept so the video page's address can be compared with its photo entry later.
        ArrayList<PhotoInfo> photos = i.getParcelableArrayListExtra("photoInfo");
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, i).setup().get();
        // The first extra image of row 2 is the third of five gallery entries, so the counter
        // reads 3/5 and not 1/5.
        assertEquals("second.png 3/5", title(gallery));

        // Swiping back to the first picture scrolls the thread behind to its post.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // Jumping to page 0 also tests that the gallery tells the thread behind it which post to
        // show.
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        swipe(pager, 0);
        // The long wait lets the thread list's scroll settle before its first visible position is
        // read.
        wait(2000);
        assertEquals("welcome.png 1/5", title(gallery));
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // An embedded video opens outside the app; a webm clip plays in its page.
        swipe(pager, 3);
        // The embed page handles a click itself by starting a VIEW intent with the video's
        // address, which the next assertion reads.
        page(gallery, MediaFragment.class).getView().performClick();
        assertEquals("http://youtu.be/dQw4w9WgXcQ", shadowOf(gallery).getNextStartedActivity().getDataString());
        swipe(pager, 4);
        assertEquals("clip.webm 5/5", title(gallery));
        // The video page's root view holds its VideoView as first child.
        VideoView video = (VideoView) ((ViewGroup) page(gallery, VideoFragment.class).getView()).getChildAt(0);
        assertEquals(photos.get(4).getPhotoUrl(), shadowOf(video).getVideoURIString());

        // A photo page: a tap on the loaded picture closes the gallery.
        swipe(pager, 0);
        // SSIV stays null until the picture has loaded, so the tap below can only land on the
        // loaded image.
        BigImageView image = page(gallery, SingleImageFragment.class).getView().findViewById(R.id.mBigImage);
        TestSupport.waitUntil("picture", () -> image.getSSIV() != null);
        wait(100);
        // Checked before the tap, so that the finishing state below can only come from the tap.
        assertFalse(gallery.isFinishing());
        tap(image.getSSIV());
        wait(500);
        assertTrue(gallery.isFinishing());

        // With the catalog mode setting on, a thread's extra images still open the gallery.
        PreferenceManager.getDefaultSharedPreferences(thread).edit().putBoolean("catalog_mode", true).commit();
        // The preference is committed synchronously before a second thread screen is built, so
        // that screen reads catalog_mode as true.
        ThreadActivity again = openThread("8chan", "/omnichan/", "1");
        ((RecyclerView) again.findViewById(R.id.catalog)).scrollToPosition(2);
        wait(100);
        row(again, 2).findViewById(R.id.extraImage1).performClick();
        // Only the target class is compared, which shows the click still leads to the gallery and
        // not elsewhere.
        assertEquals(ViewPagerActivity.class.getName(), started(again).getComponent().getClassName());
    }

    /**
     * Builds the gallery directly from two hand-made entries, with no thread and no server posts
     * involved. The first entry's thumbnail and photo are the same image address, and its page
     * must open the short link for the id found in that address, with the dash and underscore
     * kept. The second entry's photo field carries an "embed-vimeo-" prefix, and everything after
     * it must be opened whole, channel path included.
     */
    @Test public void embedsOpenTheirWholeAddress() {
        ArrayList<PhotoInfo> photos = new ArrayList<>(java.util.List.of(
                new PhotoInfo("https://img.youtube.com/vi/a-b_c123/0.jpg", "https://img.youtube.com/vi/a-b_c123/0.jpg", "", 0),
                new PhotoInfo("https://i.vimeocdn.com/t.jpg", "embed-vimeo-https://vimeo.com/channels/staff-picks/1", "", 1)));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class).putParcelableArrayListExtra("photoInfo", photos);
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, i).setup().get();
        page(gallery, MediaFragment.class).getView().performClick();
        assertEquals("http://youtu.be/a-b_c123", shadowOf(gallery).getNextStartedActivity().getDataString());
        // Page 1 is not shown at first, so page() would find only the first embed until the pager
        // moves.
        swipe(gallery.findViewById(R.id.view_pager), 1);
        page(gallery, MediaFragment.class).getView().performClick();
        assertEquals("https://vimeo.com/channels/staff-picks/1", shadowOf(gallery).getNextStartedActivity().getDataString());
    }

    /**
     * Row 2 of this thread is the gif, the second of three gallery entries.
     */
    @Test public void gifPageZoomsOnDoubleTap() {
        ThreadActivity thread = openThread("4chan", "/g/", "4000");
        ((RecyclerView) thread.findViewById(R.id.catalog)).scrollToPosition(2);
        wait(100);
        row(thread, 2).findViewById(R.id.thumbnail).performClick();
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, started(thread)).setup().get();
        assertEquals("anim.gif 2/3", title(gallery));
        // The PhotoView is the first child of the image page's view.
        PhotoView photo = (PhotoView) ((ViewGroup) page(gallery, ImageFragment.class).getView()).getChildAt(0);
        // Double taps before the gif has loaded would act on an empty view, so the test waits for
        // a GifDrawable.
        TestSupport.waitUntil("gif", () -> photo.getDrawable() instanceof GifDrawable);
        doubleTap(photo);
        // A double tap must not count as the single tap that closes the gallery.
        assertFalse(gallery.isFinishing());
        // The first double tap zooms to the maximum scale and the second returns to the minimum,
        // both within 0.01.
        assertEquals(photo.getMaximumScale(), photo.getScale(), 0.01f);
        doubleTap(photo);
        assertEquals(photo.getMinimumScale(), photo.getScale(), 0.01f);
    }

    @Test public void saveShareOpenFullScreenAndReverseSearch() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Saves");
        // mkdirs returns false if the folder already exists, so the test starts from an empty save
        // folder.
        assertTrue(dir.mkdirs());
        // An existing welcome.png forces the save to pick a free name, which is why the first save
        // is welcome(1).png.
        assertTrue(new File(dir, "welcome.png").createNewFile());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_directory", dir.getPath()).commit();
        // Granted up front, so save and share run without asking. The permission is denied again
        // further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ThreadActivity thread = openThread("8chan", "/omnichan/", "1");
        // From a post's menu: reverse image search of the post's full image.
        row(thread, 0).findViewById(R.id.imageButton).performClick();
        PopupMenu postMenu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the reverse_iqdb item, just as a real menu
        // choice does.
        shadowOf(postMenu).getOnMenuItemClickListener().onMenuItemClick(postMenu.getMenu().findItem(R.id.reverse_iqdb));
        // The post's full image address, which the search addresses below must carry URL-encoded.
        String imageUrl = thread.adapter.getCatalogPosts().get(0).getImage_string();
        assertEquals("https://iqdb.org/?url=" + Uri.encode(imageUrl), started(thread).getDataString());

        row(thread, 0).findViewById(R.id.thumbnail).performClick();
        // Tapping the first row's thumbnail opens the gallery at that post's image.
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, started(thread)).setup().get();
        gallery.onOptionsItemSelected(menuItem(gallery, R.id.saveImage));
        // The save finishes off the main thread, and its toast names the file it picked.
        TestSupport.waitUntil("saved", () -> "Image saved as welcome(1).png".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file must match the server's bytes exactly, not a re-encoded thumbnail.
        byte[] original = TestServer.server().site("8chan").board("omnichan").post(1).files().get(0).bytes;
        assertArrayEquals(original, Files.readAllBytes(new File(dir, "welcome(1).png").toPath()));

        // Sharing saves another copy before sending it, so the name counter moves on to
        // welcome(2).png.
        gallery.onOptionsItemSelected(menuItem(gallery, R.id.shareImage));
        // Polls with peek so the intent stays queued for started() to take.
        TestSupport.waitUntil("share sheet", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        // The started intent wraps the ACTION_SEND intent in its EXTRA_INTENT, and the type comes
        // from the png file.
        Intent send = started(gallery).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(new File(dir, "welcome(2).png")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without storage access, share asks for it; once it is granted the image is saved and shared.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, the share item requests it instead of saving.
        gallery.onOptionsItemSelected(menuItem(gallery, R.id.shareImage));
        ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        // Taking this intent off the queue leaves the share chooser as the only one started after
        // the grant.
        started(gallery); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request, so the grant result is delivered by hand with
        // the code and permissions of the recorded request.
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        TestSupport.waitUntil("share sheet", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        send = started(gallery).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share resumes after the grant and saves a third copy.
        assertEquals(Uri.fromFile(new File(dir, "welcome(3).png")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The full image address is opened as it is, while the search below encodes it into its
        // query.
        gallery.onOptionsItemSelected(menuItem(gallery, R.id.openImageBrowser));
        assertEquals(imageUrl, started(gallery).getDataString());
        gallery.onOptionsItemSelected(menuItem(gallery, R.id.reverse_google));
        assertEquals("https://www.google.com/searchbyimage?image_url=" + Uri.encode(imageUrl), started(gallery).getDataString());

        // Full screen hides the action bar and shows a holder with an exit button.
        gallery.onOptionsItemSelected(menuItem(gallery, R.id.fullScreen));
        assertFalse(gallery.getSupportActionBar().isShowing());
        View exit = gallery.findViewById(R.id.fullScreenExitHolder);
        assertEquals(View.VISIBLE, exit.getVisibility());
        gallery.findViewById(R.id.fullScreenExit).performClick();
        // Gives the bar time to show again before the test checks it.
        wait(500);
        assertTrue(gallery.getSupportActionBar().isShowing());
        assertEquals(View.GONE, exit.getVisibility());
    }

    /**
     * Replies of row 0 open in a popup list, and this test reaches the gallery from a thumbnail in
     * that popup.
     */
    @Test public void galleryFromPopupPost() {
        ThreadActivity thread = openThread("4chan", "/an/", "1000");
        row(thread, 0).findViewById(R.id.replies).performClick();
        ShadowLooper.idleMainLooper();
        // The popup's first row is the first reply. Its thumbnail opens the gallery with that
        // reply's file.
        thread.getListView().getChildAt(0).findViewById(R.id.thumbnail).performClick();
        Intent i = started(thread);
        assertEquals(ViewPagerActivity.class.getName(), i.getComponent().getClassName());
        PhotoInfo reply = i.<PhotoInfo>getParcelableArrayListExtra("photoInfo").get(0);
        // The filename extra carries the reply's thumbnail address, and the full photo lies under
        // the board's path on the 4chan image host.
        assertEquals(reply.getThumbnailUrl(), i.getStringExtra("filename"));
        assertTrue(reply.getPhotoUrl().startsWith("https://i.4cdn.org/an/"));
    }
}
