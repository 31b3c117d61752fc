package one.phobos.omnichan.api;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import kotlin.Pair;

import one.phobos.omnichan.activities.ImageData;
import one.phobos.omnichan.models.ChanBoard;
import one.phobos.omnichan.models.NewPost;
import one.phobos.omnichan.models.Post;
import one.phobos.omnichan.models.PostImageData;

import org.json.JSONException;

/**
 * Common contract for every site client. ChanApiFactory hands out one shared instance per Site, so
 * implementations are expected to be singletons.
 */
public interface ChanClient {
    String getProtocol();

    String getBoardUrl(String board) throws JSONException;

    String getPageUrl(String board, int page);

    String getThreadUrl(String board, String thread, String postId);

    String getThumbnailUrl(String board, PostImageData post);

    String getImageUrl(String board, PostImageData post);

    List<Post> getThreads(String board, Context context);

    List<Post> getPosts(String board, String thread, Context context);

    void deletePost(String board, String thread, String post, String password);

    void makePost(NewPost postData, String pass, String captcha, List<ImageData> files, boolean headers, List<Pair<String, String>> fields);

    List<ChanBoard> getBoards() throws JSONException;

    boolean matchesBoardUrl(String url, String board);

    Uri getThreadUri(String board, String thread);

    int getPageCount();

    static final class Companion {

        // Fills in the arguments the caller left out, as marked in the bit mask.
        public static void makePost(ChanClient $this, NewPost newPost, String headerPass, String headerCaptcha, List files, boolean headers, List fields, int i, Object object) {
            // A non-null trailing argument marks a super call with defaults, and this path refuses
            // it outright instead of filling anything in.
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: makePost");
            }
            // Bit 2 blanks pass, 4 blanks captcha, 8 nulls files, 16 forces headers to true, and
            // 32 nulls fields. postData is always passed through. For example, i = 6 posts with an
            // empty pass and captcha.
            $this.makePost(newPost, (i & 2) != 0 ? "" : headerPass, (i & 4) != 0 ? "" : headerCaptcha, (i & 8) != 0 ? (List) null : files, (i & 16) != 0 ? true : headers, (i & 32) != 0 ? (List) null : fields);
        }
    }

}
