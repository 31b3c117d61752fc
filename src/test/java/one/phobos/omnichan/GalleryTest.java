package one.phobos.omnichan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.piasy.biv.view.BigImageView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import one.phobos.omnichan.activities.BoardActivity;
import one.phobos.omnichan.activities.ThreadActivity;
import one.phobos.omnichan.activities.ViewPagerActivity;
import one.phobos.omnichan.addboard.ImageFragment;
import one.phobos.omnichan.addboard.MediaFragment;
import one.phobos.omnichan.addboard.SingleImageFragment;
import one.phobos.omnichan.addboard.VideoFragment;
import one.phobos.omnichan.models.PhotoInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21-22: the gallery opened from a thread, its pages, gestures and image actions. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Before public void server() {
        TestServer.start();
    }

    static ThreadActivity openThread(String chan, String board, String no) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("board", board).putExtra("chan", chan).putExtra("thread", no);
        ThreadActivity t = Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
        TestSupport.waitUntil("thread posts", () -> !t.adapter.getCatalogPosts().isEmpty());
        ShadowLooper.idleMainLooper();
        return t;
    }

    static View row(BoardActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.catalog);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The real options menu of a screen, as its onCreateOptionsMenu fills it. */
    static MenuItem menuItem(Activity a, int id) {
        if (a instanceof BoardActivity) {
            return ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar_board)).getMenu().findItem(id);
        }
        PopupMenu p = new PopupMenu(a, a.getWindow().getDecorView());
        a.onCreateOptionsMenu(p.getMenu());
        return p.getMenu().findItem(id);
    }

    private static void touch(View v, int action, long down) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        v.getRootView().dispatchTouchEvent(e);
    }

    private static void tap(View v) {
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(v, MotionEvent.ACTION_UP, down);
    }

    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void galleryFromExtraImageSwipesScrollsAndClosesOnTap() {
        ThreadActivity thread = openThread("8chan", "/omnichan/", "1");
        RecyclerView list = thread.findViewById(R.id.catalog);
        TestSupport.waitUntil("thumbnails", () -> ((android.widget.ImageView) row(thread, 0).findViewById(R.id.thumbnail)).getDrawable() != null);
        list.scrollBy(0, 5000);
        ShadowLooper.idleMainLooper();
        row(thread, 2).findViewById(R.id.extraImage1).performClick();
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(thread).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getBooleanExtra("isCatalog", true));
        ArrayList<PhotoInfo> photos = i.getParcelableArrayListExtra("photoInfo");
        assertEquals(Arrays.asList("welcome.png", "first.png", "second.png"),
                Arrays.asList(photos.get(0).getPrettyName(), photos.get(1).getPrettyName(), photos.get(2).getPrettyName()));

        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, i).setup().get();
        assertEquals("second.png", gallery.getSupportActionBar().getTitle().toString());
        assertEquals("3/3", gallery.getSupportActionBar().getSubtitle().toString());

        // Swiping back to the first picture scrolls the thread behind to its post.
        int before = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        pager.setCurrentItem(0);
        wait(2000);
        assertEquals("welcome.png", gallery.getSupportActionBar().getTitle().toString());
        assertEquals("1/3", gallery.getSupportActionBar().getSubtitle().toString());
        assertTrue("list " + list.getHeight() + " rows " + row(thread, 0).getHeight() + "," + row(thread, 2).getHeight(), before > 0);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // A photo page: a tap on the loaded picture closes the gallery.
        Fragment page = null;
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f instanceof SingleImageFragment) page = f;
        }
        BigImageView image = page.getView().findViewById(R.id.mBigImage);
        TestSupport.waitUntil("picture", () -> image.getSSIV() != null);
        assertFalse(gallery.isFinishing());
        tap(image.getSSIV());
        wait(500);
        assertTrue(gallery.isFinishing());
    }

    @Test public void pagesByTypeAndDoubleTapZoom() throws Exception {
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dance.gif");
        Files.write(gif.toPath(), Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0));
        String gifUrl = Uri.fromFile(gif).toString();
        ArrayList<PhotoInfo> photos = new ArrayList<>(Arrays.asList(
                new PhotoInfo(gifUrl, gifUrl, "dance.gif", 0),
                new PhotoInfo(gifUrl, "https://media.8ch.net/file_store/clip.webm", "clip.webm", 1),
                new PhotoInfo(gifUrl, "embed-vimeo-https://vimeo.com/123", "", 2)));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
                .putParcelableArrayListExtra("photoInfo", photos).putExtra("filename", gifUrl);
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, i).setup().get();
        ViewPager pager = gallery.findViewById(R.id.view_pager);

        ImageFragment gifPage = (ImageFragment) find(gallery, ImageFragment.class);
        PhotoView photo = (PhotoView) ((android.view.ViewGroup) gifPage.getView()).getChildAt(0);
        TestSupport.waitUntil("gif", () -> photo.getDrawable() != null);
        tap(photo);
        wait(100);
        tap(photo);
        wait(500);
        assertFalse(gallery.isFinishing());
        assertEquals(photo.getMaximumScale(), photo.getScale(), 0.01f);

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        VideoView video = (VideoView) ((android.view.ViewGroup) find(gallery, VideoFragment.class).getView()).getChildAt(0);
        assertEquals("https://media.8ch.net/file_store/clip.webm", shadowOf(video).getVideoURIString());

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3/3", gallery.getSupportActionBar().getSubtitle().toString());
        View embed = find(gallery, MediaFragment.class).getView();
        assertEquals("vimeo embed. Click to open", ((TextView) ((android.view.ViewGroup) embed).getChildAt(1)).getText().toString());
        embed.performClick();
        assertEquals("https://vimeo.com/123", shadowOf(gallery).getNextStartedActivity().getDataString());
    }

    private static Fragment find(ViewPagerActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no page of type " + type.getSimpleName());
    }

    @Test public void saveShareOpenFullScreenAndReverseSearch() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Saves");
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "welcome.png").createNewFile());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_directory", dir.getPath()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ThreadActivity thread = openThread("8chan", "/omnichan/", "1");
        // From a post's menu: reverse image search of the post's full image.
        row(thread, 0).findViewById(R.id.imageButton).performClick();
        PopupMenu postMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(postMenu).getOnMenuItemClickListener().onMenuItemClick(postMenu.getMenu().findItem(R.id.reverse_iqdb));
        String imageUrl = thread.adapter.getCatalogPosts().get(0).getImage_string();
        assertEquals("https://iqdb.org/?url=" + java.net.URLEncoder.encode(imageUrl, "UTF-8"),
                shadowOf(thread).getNextStartedActivity().getDataString());

        row(thread, 0).findViewById(R.id.thumbnail).performClick();
        ShadowLooper.idleMainLooper();
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class,
                shadowOf(thread).getNextStartedActivity()).setup().get();
        assertEquals("1/3", gallery.getSupportActionBar().getSubtitle().toString());

        gallery.onOptionsItemSelected(menuItem(gallery, R.id.saveImage));
        TestSupport.waitUntil("saved", () -> "Image saved as welcome(1).png".equals(ShadowToast.getTextOfLatestToast()));
        byte[] original = TestServer.server().site("8chan").board("omnichan").post(1).files().get(0).bytes;
        assertArrayEquals(original, Files.readAllBytes(new File(dir, "welcome(1).png").toPath()));

        gallery.onOptionsItemSelected(menuItem(gallery, R.id.shareImage));
        TestSupport.waitUntil("shared", () -> new File(dir, "welcome(2).png").exists());
        TestSupport.waitUntil("share sheet", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(new File(dir, "welcome(2).png")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        gallery.onOptionsItemSelected(menuItem(gallery, R.id.openImageBrowser));
        assertEquals(imageUrl, shadowOf(gallery).getNextStartedActivity().getDataString());
        gallery.onOptionsItemSelected(menuItem(gallery, R.id.reverse_google));
        assertTrue(shadowOf(gallery).getNextStartedActivity().getDataString().startsWith("https://www.google.com/searchbyimage?image_url="));

        gallery.onOptionsItemSelected(menuItem(gallery, R.id.fullScreen));
        assertFalse(gallery.getSupportActionBar().isShowing());
        View exit = gallery.findViewById(R.id.fullScreenExitHolder);
        assertEquals(View.VISIBLE, exit.getVisibility());
        gallery.findViewById(R.id.fullScreenExit).performClick();
        wait(500);
        assertTrue(gallery.getSupportActionBar().isShowing());
        assertEquals(View.GONE, exit.getVisibility());
    }

    @Test public void galleryFromPopupPost() {
        ThreadActivity thread = openThread("4chan", "/an/", "1000");
        row(thread, 0).findViewById(R.id.replies).performClick();
        ShadowLooper.idleMainLooper();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        thread.getListView().getChildAt(0).findViewById(R.id.thumbnail).performClick();
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(thread).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), i.getComponent().getClassName());
        ArrayList<PhotoInfo> photos = i.getParcelableArrayListExtra("photoInfo");
        assertEquals(photos.get(0).getThumbnailUrl(), i.getStringExtra("filename"));
        assertTrue(photos.get(0).getPhotoUrl().startsWith("https://i.4cdn.org/an/"));
    }
}
