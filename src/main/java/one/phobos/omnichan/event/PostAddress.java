/*
 * Identifies a post by its board, thread and post strings. The constructor checks all three are
 * non-null, so the getters never return null, and the values are stored unparsed.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

public final class PostAddress {
    private final String board;
    private final String post;
    private final String thread;

    public PostAddress(String board, String thread, String post) {
        Intrinsics.checkParameterIsNotNull(board, "board");
        Intrinsics.checkParameterIsNotNull(thread, "thread");
        Intrinsics.checkParameterIsNotNull(post, "post");
        this.board = board;
        this.thread = thread;
        this.post = post;
    }

    public final String getBoard() {
        return this.board;
    }

    public final String getThread() {
        return this.thread;
    }

    public final String getPost() {
        return this.post;
    }
}
