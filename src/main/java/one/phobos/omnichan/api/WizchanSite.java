/*
 * Configures a VichanApi client for wizchan.org. The outer class holds the settings as static
 * fields, and the nested Api, handed out by ChanApiFactory as WizchanSite.api, answers its
 * settings getters from them. Api forwards fetching, posting and URL building to
 * VichanApi.ChanApiDefaults. The base and media domains are fixed when the class initializes, from
 * the protocol at that moment, so calling setProtocol afterwards alters getProtocol but not
 * getBaseUrl or getImageBaseUrl.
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

public final class WizchanSite {
    /**
     * This is the only non-final setting, and Api.setProtocol writes it.
     */
    private static String protocol = "https://";
    /**
     * Fixed at 5 and exposed to callers through Api.getPageCount.
     */
    private static final int pageCount = 5;
    private static final String domain;
    private static final String mediaDomain;
    public static final WizchanSite.Api api;

    static {
        api = new WizchanSite.Api((DefaultConstructorMarker) null);
        domain = api.getProtocol() + "wizchan.org";
        mediaDomain = api.getProtocol() + "wizchan.org";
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

    /**
     * Every member delegates to VichanApi.ChanApiDefaults with this instance. The per-site
     * differences are the protocol, base URLs and page count returned below.
     */
    public static final class Api implements VichanApi {

        @Override
        public String fetchBoardTitle(String board) {
            return VichanApi.ChanApiDefaults.fetchBoardTitle(this, board);
        }

        @Override
        public String getSpoilerUrl(String board, int page) {
            return VichanApi.ChanApiDefaults.getSpoilerUrl(this, board, page);
        }

        @Override
        public String getThreadUrl(String board, String thread, String postId) {
            // Several members forward to defaults with different names: getThreadUrl to
            // getPostUrl, getCatalogUrl to getCatalogJsonUrl, matchesBoardUrl to acceptsLink,
            // makePost to submitPost, getImageUrl to getFullImageUrl and getBoards to fetchBoards.
            return VichanApi.ChanApiDefaults.getPostUrl(this, board, thread, postId);
        }

        @Override
        public String getThumbnailUrl(String board, PostImageData post) {
            // Thumbnail URLs here come entirely from the shared default, with no per-extension
            // handling in this class.
            return VichanApi.ChanApiDefaults.getThumbnailUrl(this, board, post);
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
            return WizchanSite.getProtocol();
        }

        @Override
        public void setProtocol(String protocol) {
            // Only the stored protocol changes. getBaseUrl and getImageBaseUrl keep returning the
            // strings built at class initialization.
            WizchanSite.protocol = protocol;
        }

        @Override
        public int getPageCount() {
            return WizchanSite.getPageCount();
        }

        @Override
        public String getBaseUrl() {
            // Returns the string captured at class initialization, not the current protocol joined
            // with the host.
            return WizchanSite.getDomain();
        }

        @Override
        public String getImageBaseUrl() {
            return WizchanSite.getMediaDomain();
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
