/*
 * Maps between the Site enum, site titles and the ChanClient singleton for each supported site.
 * The static methods forward to one shared Companion instance. getApi throws when no case matches,
 * while getSiteTitle and getApiByTitle fall back to 4chan for anything they do not recognise.
 */
package one.phobos.omnichan.api;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChanApiFactory {
    public static final ChanApiFactory.Companion companion = new ChanApiFactory.Companion((DefaultConstructorMarker) null);

    public static String getSiteTitle(ChanClient chan) {
        return companion.getSiteTitle(chan);
    }

    public static ChanClient getApi(Site chan) {
        return companion.getApi(chan);
    }

    public static ChanClient getApiByTitle(String chan) {
        return companion.getApiByTitle(chan);
    }

    public static final class Companion {
        public final String getSiteTitle(ChanClient chan) {
            // Compares against each client singleton in turn with the null-safe
            // Intrinsics.areEqual, so an unknown client or null gets the 4chan title rather than
            // an exception.
            return Intrinsics.areEqual(chan, ChanApi.Companion) ? Site.FOURCHAN.getTitle()
                    : Intrinsics.areEqual(chan, EightChan.Companion) ? Site.INFINITECHAN.getTitle()
                    : Intrinsics.areEqual(chan, FourTwentyChan.Chan420Api) ? Site.FOURTWENTYCHAN.getTitle()
                    : Intrinsics.areEqual(chan, Lainchan.LainchanApi) ? Site.LAINCHAN.getTitle()
                    : Intrinsics.areEqual(chan, WizchanSite.api) ? Site.WIZARDCHAN.getTitle() : Site.FOURCHAN.getTitle();
        }

        public final ChanClient getApi(Site chan) {
            // Each of the five Site constants has a case, so the default throws only if a constant
            // is added without a case here. A null Site makes the enum switch throw
            // NullPointerException.
            switch (chan) {
                case FOURCHAN:
                    return ChanApi.Companion;
                case INFINITECHAN:
                    return EightChan.Companion;
                case FOURTWENTYCHAN:
                    return FourTwentyChan.Chan420Api;
                case LAINCHAN:
                    return Lainchan.LainchanApi;
                case WIZARDCHAN:
                    return WizchanSite.api;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        public final ChanClient getApiByTitle(String chan) {
            // The keys are the exact, case-sensitive Site titles. "4chan", "lainchan" in lower
            // case and any other text reach the default 4chan client. A null title makes the
            // string switch throw.
            switch (chan) {
                case "420chan":
                    return FourTwentyChan.Chan420Api;
                case "8chan":
                    return EightChan.Companion;
                case "Lainchan":
                    return Lainchan.LainchanApi;
                case "Wizardchan":
                    return WizchanSite.api;
                default:
                    return ChanApi.Companion;
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
