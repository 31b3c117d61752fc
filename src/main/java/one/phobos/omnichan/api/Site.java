/*
 * Lists the five supported sites, each with a display title, home URL and raw icon resource, and
 * Lookup maps a title string back to its constant. forTitle uses the same keys and the same 4chan
 * fallback as ChanApiFactory.getApiByTitle, so a title resolves to a matching Site and client.
 */
package one.phobos.omnichan.api;

import kotlin.jvm.internal.DefaultConstructorMarker;

import one.phobos.omnichan.pro.R;

import org.jetbrains.anko.AnkoLogger;

public enum Site implements AnkoLogger {
    /**
     * These title strings are the keys that forTitle and ChanApiFactory.getApiByTitle switch on,
     * so renaming one here needs the same change in both switches.
     */
    FOURCHAN("4chan", "http://4chan.org", R.raw.fourchan),
    INFINITECHAN("8chan", "http://8ch.net", R.raw.eightchan),
    FOURTWENTYCHAN("420chan", "http://420chan.org", R.raw.fourtwentychan),
    LAINCHAN("Lainchan", "http://lainchan.org", R.raw.lainchan),
    WIZARDCHAN("Wizardchan", "http://wizchan.org", R.raw.wizchan);

    public static final Site.Lookup lookup = new Site.Lookup((DefaultConstructorMarker) null);
    private final String title;
    private final String url;
    private final int iconRes;

    private Site(String title, String url, int iconRes) {
        this.title = title;
        this.url = url;
        this.iconRes = iconRes;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    @Override
    public String getLoggerTag() {
        return AnkoLogger.DefaultImpls.getLoggerTag(this);
    }

    public static final class Lookup implements AnkoLogger {

        public final Site forTitle(String chan) {
            // Matching is exact and case-sensitive. "4chan" and any unknown title fall to
            // FOURCHAN, while a null title makes the string switch throw.
            switch (chan) {
                case "420chan":
                    return Site.FOURTWENTYCHAN;
                case "8chan":
                    return Site.INFINITECHAN;
                case "Lainchan":
                    return Site.LAINCHAN;
                case "Wizardchan":
                    return Site.WIZARDCHAN;
                default:
                    return Site.FOURCHAN;
            }
        }

        @Override
        public String getLoggerTag() {
            return AnkoLogger.DefaultImpls.getLoggerTag(this);
        }

        private Lookup() {
        }

        public Lookup(DefaultConstructorMarker marker) {
            this();
        }

    }
}
