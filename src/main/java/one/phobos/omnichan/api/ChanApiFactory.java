package one.phobos.omnichan.api;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChanApiFactory {
    public static final ChanApiFactory.Companion companion = new ChanApiFactory.Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        /**
         * Matches by equality against the shared client instances. Any other client,
         * SamachanSite.api among them, falls through to the 4chan title.
         */
        public final String getSiteTitle(ChanClient chan) {
            return Intrinsics.areEqual(chan, ChanApi.instance) ? Site.FOURCHAN.getTitle()
                    : Intrinsics.areEqual(chan, EightChan.instance) ? Site.INFINITECHAN.getTitle()
                    : Intrinsics.areEqual(chan, ChanConfig.INSTANCE) ? Site.FOURTWENTYCHAN.getTitle()
                    : Intrinsics.areEqual(chan, ChanEndpoints.api) ? Site.LAINCHAN.getTitle()
                    : Intrinsics.areEqual(chan, WizchanSite.api) ? Site.WIZARDCHAN.getTitle() : Site.FOURCHAN.getTitle();
        }

        /**
         * Every Site constant needs a case here, or the default throws
         * NoWhenBranchMatchedException. A null site throws NullPointerException.
         */
        public final ChanClient getApi(Site chan) {
            switch (chan) {
                case FOURCHAN:
                    return (ChanClient) ChanApi.instance;
                case INFINITECHAN:
                    return (ChanClient) EightChan.instance;
                case FOURTWENTYCHAN:
                    return (ChanClient) ChanConfig.INSTANCE;
                case LAINCHAN:
                    return (ChanClient) ChanEndpoints.api;
                case WIZARDCHAN:
                    return (ChanClient) WizchanSite.api;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        /**
         * Uses the same title keys and 4chan fallback as Site.Lookup.forTitle, so the two must
         * stay in step. A null title throws NullPointerException.
         */
        public final ChanClient getApiByTitle(String chan) {
            switch (chan) {
                case "420chan":
                    return (ChanClient) ChanConfig.INSTANCE;
                case "8chan":
                    return (ChanClient) EightChan.instance;
                case "Lainchan":
                    return (ChanClient) ChanEndpoints.api;
                case "Wizardchan":
                    return (ChanClient) WizchanSite.api;
                default:
                    return (ChanClient) ChanApi.instance;
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
