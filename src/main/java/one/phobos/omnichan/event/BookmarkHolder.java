package one.phobos.omnichan.event;

import kotlin.e.b.j;

import one.phobos.omnichan.models.BookmarkPost;

/**
 * Immutable carrier for one bookmark, fixed at construction.
 */
public final class BookmarkHolder {
    private final BookmarkPost bookmark;

    public BookmarkHolder(BookmarkPost bookmarkPost) {
        j.b(bookmarkPost, "bookmark");
        this.bookmark = bookmarkPost;
    }

    public final BookmarkPost getBookmark() {
        return this.bookmark;
    }
}
