/*
 * An immutable event describing a bookmark change: the item type (thread is 0, post is 1), a list
 * position and the bookmark, which may be null. The type values can be read through static getters
 * or through the companion, and ADD and DELETE are separate public codes.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.DefaultConstructorMarker;

import one.phobos.omnichan.models.BookmarkPost;

public final class BookmarkAction {
    public static final Companion Companion = new Companion();
    /**
     * Given 1 in the static block while TYPE_THREAD is 0, so the two type values differ.
     */
    private static final int TYPE_POST;
    private static final int TYPE_THREAD = 0;
    public static final int ADD = 0;
    public static final int DELETE = 1;
    private final BookmarkPost bookmark;
    private final int position;
    private final int type;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getThreadType() {
            return BookmarkAction.TYPE_THREAD;
        }

        public final int getPostType() {
            return BookmarkAction.TYPE_POST;
        }
    }

    static {
        TYPE_POST = 1;
    }

    // Default-argument constructor: bit 4 of the mask means the bookmark was omitted
    public BookmarkAction(int type, int position, BookmarkPost bookmark, int mask, DefaultConstructorMarker marker) {
        // Example: masks 4 and 6 give a null bookmark whatever was passed, while masks 0 and 2
        // keep it; type and position are always passed through.
        this(type, position, (mask & 4) != 0 ? null : bookmark);
    }

    public static final int getTypeThread() {
        return TYPE_THREAD;
    }

    public static final int getTypePost() {
        return TYPE_POST;
    }

    /**
     * type is stored as given without being compared with TYPE_THREAD or TYPE_POST, and bookmark
     * may be null.
     */
    public BookmarkAction(int type, int position, BookmarkPost bookmark) {
        this.type = type;
        this.position = position;
        this.bookmark = bookmark;
    }

    public final int getType() {
        return this.type;
    }

    public final int getPosition() {
        return this.position;
    }

    public final BookmarkPost getBookmark() {
        return this.bookmark;
    }
}
