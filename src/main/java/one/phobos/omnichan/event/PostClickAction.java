/*
 * An immutable event for a click on a post. It carries the clicked view, a position, an index, the
 * post and the clicked link text. The companion and the static getters expose only the codes from
 * open to spoiler; thread, photo, extra and image exist only as public constants.
 */
package one.phobos.omnichan.event;

import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.models.Post;

/**
 * A click on a post. Action codes run from 0 to 9 (open, quote, reply, hide, report, spoiler,
 * thread, photo, extra, image), and the view and post may be null.
 */
public final class PostClickAction {
    public static final Companion Companion = new Companion();
    public static final int actionHide = 3;
    public static final int actionOpen = 0;
    public static final int actionQuote = 1;
    public static final int actionReply = 2;
    public static final int actionReport = 4;
    public static final int actionSpoiler = 5;
    public static final int actionThread = 6;
    public static final int actionPhoto = 7;
    public static final int actionExtra = 8;
    public static final int actionImage = 9;
    private final int index;
    /**
     * Never null: the main constructor rejects null, and the default-argument form substitutes an
     * empty string.
     */
    private final String linkClicked;
    private final Post post;
    private final int position;
    private final View view;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getActionOpenValue() {
            return PostClickAction.actionOpen;
        }

        public final int getActionQuoteValue() {
            return PostClickAction.actionQuote;
        }

        public final int getActionReplyValue() {
            return PostClickAction.actionReply;
        }

        public final int getActionHideValue() {
            return PostClickAction.actionHide;
        }

        public final int getActionReportValue() {
            return PostClickAction.actionReport;
        }

        public final int getActionSpoilerValue() {
            return PostClickAction.actionSpoiler;
        }
    }

    // Default-argument constructor: each mask bit marks an omitted argument
    public PostClickAction(View view, int position, int index, Post post, String linkClicked, int mask, DefaultConstructorMarker marker) {
        // Example: mask 2 replaces position with actionOpen, which is 0, and mask 24 gives a null
        // post and an empty link. No bit is tested for the view, so it is always passed through.
        this(view, (mask & 2) != 0 ? actionOpen : position, (mask & 4) != 0 ? 0 : index, (mask & 8) != 0 ? null : post,
                (mask & 16) != 0 ? "" : linkClicked);
    }

    /**
     * These static getters mirror the companion's for the same six codes.
     */
    public static final int getActionOpen() {
        return actionOpen;
    }

    public static final int getActionQuote() {
        return actionQuote;
    }

    public static final int getActionReply() {
        return actionReply;
    }

    public static final int getActionHide() {
        return actionHide;
    }

    public static final int getActionReport() {
        return actionReport;
    }

    public static final int getActionSpoiler() {
        return actionSpoiler;
    }

    /**
     * Only linkClicked is null-checked; position and index are stored without range checks.
     */
    public PostClickAction(View view, int position, int index, Post post, String linkClicked) {
        Intrinsics.checkParameterIsNotNull(linkClicked, "linkClicked");
        this.view = view;
        this.position = position;
        this.index = index;
        this.post = post;
        this.linkClicked = linkClicked;
    }

    public final View getView() {
        return this.view;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getIndex() {
        return this.index;
    }

    public final Post getPost() {
        return this.post;
    }

    public final String getLinkClicked() {
        return this.linkClicked;
    }
}
