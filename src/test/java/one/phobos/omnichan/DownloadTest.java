/*
 * Drives the bulk image download flow under Robolectric against TestServer, which is started
 * before each test. One test opens a thread, uses its save-all menu item to launch the selection
 * grid, toggles cells and the select-all item while reading the "selected/total" subtitle, and
 * then confirms the download. It then runs the service the grid started and checks the saved
 * bytes, the progress notification text and how clashing file names get numbered. The other test
 * launches the grid from the image pager, checks that only entries with a file are listed, and
 * checks that a refused storage permission is explained in a dialog.
 */
package one.phobos.omnichan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import one.phobos.omnichan.activities.*;
import one.phobos.omnichan.models.PhotoInfo;
import one.phobos.omnichan.views.CheckableFrameLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.imageboard.Board;

/** Pick images in the download grid and save them with ImageDownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Runs before every test, because the first test reads its board, file names and bytes through
     * TestServer.server() and opens a thread that loads from it.
     */
    @Before public void server() {
        TestServer.start();
    }

    /**
     * Checks that the intent names DownloadGalleryActivity before building it, so a wrong launch
     * fails on the class name rather than later on a missing view; setup() takes the activity
     * through its lifecycle to resumed.
     */
    private static DownloadGalleryActivity grid(Intent i) {
        assertEquals(DownloadGalleryActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadGalleryActivity.class, i).setup().get();
    }

    /**
     * The subtitle holds the selection count as "selected/total", for example "3/4" after one of
     * four cells is unchecked.
     */
    private static String subtitle(DownloadGalleryActivity g) {
        return g.getSupportActionBar().getSubtitle().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no bound holder, so n
     * must be a cell the grid has laid out; the tests only use positions 0 to 2.
     */
    private static CheckableFrameLayout cell(DownloadGalleryActivity g, int n) {
        RecyclerView rv = g.findViewById(R.id.galleryRV);
        return (CheckableFrameLayout) rv.findViewHolderForAdapterPosition(n).itemView;
    }

    @Test public void selectAndDownloadFromThreadMenu() throws Exception {
        // The save_directory preference points downloads into a new folder under the app's
        // external files dir; mkdirs must succeed, so the folder must not exist yet.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Downloads");
        assertTrue(dir.mkdirs());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_directory", dir.getPath()).commit();
        Board board = TestServer.server().site("8chan").board("omnichan");
        // Saved names are the post file's tim plus ".png"; welcome is created empty beforehand, so
        // downloading the first post's first file clashes with it and must be renamed.
        String welcome = board.post(1).files().get(0).tim + ".png";
        String second = board.post(4).files().get(1).tim + ".png";
        assertTrue(new File(dir, welcome).createNewFile());

        ThreadActivity thread = GalleryTest.openThread("8chan", "/omnichan/", "1");
        thread.onOptionsItemSelected(GalleryTest.menuItem(thread, R.id.saveAllImages));
        DownloadGalleryActivity g = grid(shadowOf(thread).getNextStartedActivity());
        // The title and subtitle together read as the select-images string plus "4/4": all four of
        // the thread's images start out selected.
        assertEquals(g.getString(R.string.select_images) + " 4/4", g.getSupportActionBar().getTitle() + " " + subtitle(g));
        assertTrue(cell(g, 0).isChecked() && cell(g, 1).isChecked() && cell(g, 2).isChecked());

        cell(g, 1).performClick();
        assertEquals("3/4", subtitle(g));
        assertFalse(cell(g, 1).isChecked());
        g.onOptionsItemSelected(GalleryTest.menuItem(g, R.id.selectAll));
        assertEquals("4/4", subtitle(g));
        // A second select-all while everything is selected clears the whole selection, giving
        // "0/4"; the looper is idled so the change applies before the subtitle is read.
        g.onOptionsItemSelected(GalleryTest.menuItem(g, R.id.selectAll));
        ShadowLooper.idleMainLooper();
        assertEquals("0/4", subtitle(g));
        cell(g, 0).performClick();
        cell(g, 2).performClick();
        // Only cells 0 and 2 are now selected, so the download covers two files.
        assertEquals("2/4", subtitle(g));

        // Download: the app asks for storage access, then confirms the count.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        g.onOptionsItemSelected(GalleryTest.menuItem(g, R.id.downloadAll));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message begins with the number of selected images, here "2 ".
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("2 "));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the dialog finishes the grid and starts ImageDownloadService with the
        // selection.
        assertTrue(g.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ImageDownloadService.class.getName(), service.getComponent().getClassName());

        // Robolectric records started services without running them, so the recorded intent is fed
        // into a service built here.
        Robolectric.buildService(ImageDownloadService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> progress = new ArrayList<>();
        // Because welcome already exists, the first file is expected under the same name with
        // "(1)" inserted before the extension.
        File renamed = new File(dir, welcome.replace(".png", "(1).png"));
        // Each notification text seen while polling is kept once, because a step such as "1/2" can
        // be replaced before the wait ends; the wait ends when the second file has bytes and no
        // notification remains.
        TestSupport.waitUntil("downloads", () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!progress.contains(text)) progress.add(text);
            }
            return new File(dir, second).length() > 0 && shadowOf(nm).getAllNotifications().isEmpty();
        });
        assertTrue(progress.contains("1/2"));
        // The renamed file and the second file must hold exactly the bytes the server serves for
        // them.
        assertArrayEquals(board.post(1).files().get(0).bytes, Files.readAllBytes(renamed.toPath()));
        assertArrayEquals(board.post(4).files().get(1).bytes, Files.readAllBytes(new File(dir, second).toPath()));

        // A name without a dot that is taken gets its number at the end.
        File plain = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain");
        // A local path is passed as the only imageUrls entry, and "plain" is already taken in dir,
        // so a name with no extension gets "(1)" appended; the wait checks that the copy holds all
        // three bytes.
        Files.write(plain.toPath(), new byte[] {1, 2, 3});
        assertTrue(new File(dir, "plain").createNewFile());
        Intent one = new Intent(RuntimeEnvironment.getApplication(), ImageDownloadService.class)
                .putStringArrayListExtra("imageUrls", new ArrayList<>(List.of(plain.getPath())));
        Robolectric.buildService(ImageDownloadService.class, one).create().startCommand(0, 2);
        TestSupport.waitUntil("the numbered copy", () -> new File(dir, "plain(1)").length() == 3);
    }

    @Test public void galleryDownloadAllListsItsDownloadableImages() {
        // A picture, a clip and an embed: the embed is no file to download.
        String f = "https://media.8ch.net/file_store/";
        // Three entries: a png image, a webm clip, and an embed whose full URL is an embed string
        // with an empty file name; only the first two have files to save.
        ArrayList<PhotoInfo> photos = new ArrayList<>(List.of(new PhotoInfo(f + "t/a.png", f + "a.png", "a.png", 0),
                new PhotoInfo(f + "t/b.jpg", f + "b.webm", "b.webm", 1), new PhotoInfo(f + "t/c.jpg", "embed-vimeo-https://vimeo.com/1", "", 2)));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class).putParcelableArrayListExtra("photoInfo", photos);
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, i).setup().get();
        gallery.onOptionsItemSelected(GalleryTest.menuItem(gallery, R.id.downloadAll));
        DownloadGalleryActivity g = grid(shadowOf(gallery).getNextStartedActivity());
        // "2/2" shows that the embed was left out and that both remaining items start selected.
        assertEquals("2/2", subtitle(g));

        // Without storage access the app asks for it; a refusal is explained.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        g.onOptionsItemSelected(GalleryTest.menuItem(g, R.id.downloadAll));
        // With the permission denied, the download item requests WRITE_EXTERNAL_STORAGE instead of
        // showing the confirmation.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(g).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight to onRequestPermissionsResult with request code 111,
        // and it must produce a dialog whose message is the need_write_permission string.
        g.onRequestPermissionsResult(111, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(g.getString(R.string.need_write_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
