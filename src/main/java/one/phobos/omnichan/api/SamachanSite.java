/*
 * Configures a VichanApi client for samachan.org. The outer class keeps the site settings in
 * static fields, and the nested Api reads them through its getters. Api forwards fetching, posting
 * and most URL building to VichanApi.ChanApiDefaults, passing itself as the site. Thumbnail URLs
 * are the one thing built here. The domain strings are built once in the static initializer from
 * the protocol at that moment, so a later setProtocol changes getProtocol but leaves getBaseUrl
 * and getImageBaseUrl with the old prefix.
 */
package one.phobos.omnichan.api;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;

import one.phobos.omnichan.activities.ImageData;
import one.phobos.omnichan.models.ChanBoard;
import one.phobos.omnichan.models.NewPost;
import one.phobos.omnichan.models.Post;
import one.phobos.omnichan.models.PostImageData;

import org.jetbrains.anko.AnkoLogger;

public final class SamachanSite {
    /**
     * This is the only non-final setting, and Api.setProtocol writes it directly.
     */
    private static String protocol = "https://";
    private static final int pageCount = 5;
    private static final String domain;
    private static final String mediaDomain;
    /**
     * Appended to thumbnail names for every extension except .pdf, .webm and .mp4.
     */
    private static final String imageExtension = ".png";
    public static final SamachanSite.Api api;

    static {
        api = new SamachanSite.Api((DefaultConstructorMarker) null);
        domain = api.getProtocol() + "samachan.org";
        mediaDomain = api.getProtocol() + "samachan.org";
    }

    public static final String getProtocol() {
        return protocol;
    }

    public static final int getPageCount() {
        return pageCount;
    }

    public static final String getDomain() {
        return domain;
    }

    public static final String getMediaDomain() {
        return mediaDomain;
    }

    public static final String getImageExtension() {
        return imageExtension;
    }

    public static final class Api implements VichanApi {

        @Override
        public String fetchBoardTitle(String board) {
            // Each delegating member passes this instance as the first argument to the matching
            // VichanApi.ChanApiDefaults method, with the remaining arguments unchanged and in
            // order.
            return VichanApi.ChanApiDefaults.fetchBoardTitle(this, board);
        }

        @Override
        public String getSpoilerUrl(String board, int page) {
            return VichanApi.ChanApiDefaults.getSpoilerUrl(this, board, page);
        }

        /**
         * Forwards to the defaults' getPostUrl, which takes board, thread and postId in the same
         * order.
         */
        @Override
        public String getThreadUrl(String board, String thread, String postId) {
            return VichanApi.ChanApiDefaults.getPostUrl(this, board, thread, postId);
        }

        @Override
        public List<Post> fetchCatalog(String board, Context context) {
            return VichanApi.ChanApiDefaults.fetchCatalog(this, board, context);
        }

        @Override
        public List<Post> fetchThread(String board, String thread, Context context) {
            return VichanApi.ChanApiDefaults.fetchThread(this, board, thread, context);
        }

        @Override
        public void deletePost(String board, String thread, String post, String password) {
            VichanApi.ChanApiDefaults.deletePost(this, board, thread, post, password);
        }

        @Override
        public void makePost(NewPost postData, String pass, String captcha, List<ImageData> files, boolean headers, List<Pair<String, String>> fields) {
            // The defaults' method is named submitPost and receives every argument as given,
            // including the headers flag and the extra form fields.
            VichanApi.ChanApiDefaults.submitPost(this, postData, pass, captcha, files, headers, fields);
        }

        @Override
        public boolean matchesBoardUrl(String url, String board) {
            return VichanApi.ChanApiDefaults.acceptsLink(this, url, board);
        }

        @Override
        public Uri getReportUrl(String board, String thread) {
            return VichanApi.ChanApiDefaults.getReportUrl(this, board, thread);
        }

        @Override
        public String getCatalogUrl(String board) {
            return VichanApi.ChanApiDefaults.getCatalogJsonUrl(this, board);
        }

        @Override
        public String getThreadJsonUrl(String board, String thread) {
            return VichanApi.ChanApiDefaults.getThreadJsonUrl(this, board, thread);
        }

        // Videos get a .jpg thumbnail, PDFs a static file icon, everything else the site's image extension.
        @Override
        public String getThumbnailUrl(String board, PostImageData post) {
            String ext = post.getExt();
            switch (ext) {
                case ".pdf":
                    return this.getImageBaseUrl() + "/static/file.png";
                case ".webm":
                case ".mp4":
                    return this.getImageBaseUrl() + board + "thumb/" + post.getTim() + ".jpg";
                default:
                    return this.getImageBaseUrl() + board + "thumb/" + post.getTim() + this.getImageExtension();
            }
        }

        @Override
        public String getImageUrl(String board, PostImageData post) {
            return VichanApi.ChanApiDefaults.getFullImageUrl(this, board, post);
        }

        @Override
        public List<ChanBoard> getBoards() {
            return VichanApi.ChanApiDefaults.fetchBoards(this);
        }

        @Override
        public String getProtocol() {
            return SamachanSite.getProtocol();
        }

        @Override
        public void setProtocol(String protocol) {
            // Only the stored protocol changes. domain and mediaDomain keep the prefix they were
            // built with at class initialization.
            SamachanSite.protocol = protocol;
        }

        @Override
        public int getPageCount() {
            return SamachanSite.getPageCount();
        }

        @Override
        public String getBaseUrl() {
            return SamachanSite.getDomain();
        }

        @Override
        public String getImageBaseUrl() {
            return SamachanSite.getMediaDomain();
        }

        public final String getImageExtension() {
            return SamachanSite.getImageExtension();
        }

        @Override
        public String getLoggerTag() {
            return AnkoLogger.DefaultImpls.getLoggerTag(this);
        }

        private Api() {
        }

        /**
         * The static initializer creates api through this marker overload, which only calls the
         * private constructor.
         */
        public Api(DefaultConstructorMarker marker) {
            this();
        }
    }
}
