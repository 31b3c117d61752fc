/*
 * Wraps one BookmarkPost as a single value; the constructor throws on null, so getBookmark never
 * returns null.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.models.BookmarkPost;

public final class BookmarkHolder {
    private final BookmarkPost bookmark;

    public BookmarkHolder(BookmarkPost bookmarkPost) {
        Intrinsics.checkParameterIsNotNull(bookmarkPost, "bookmark");
        this.bookmark = bookmarkPost;
    }

    public final BookmarkPost getBookmark() {
        return this.bookmark;
    }
}
