package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

/**
 * Locates a post by board, thread and post, all kept as strings exactly as given.
 */
public final class PostAddress {
    private final String board;
    private final String post;
    private final String thread;

    public PostAddress(String str, String str2, String str3) {
        Intrinsics.checkParameterIsNotNull(str, "board");
        Intrinsics.checkParameterIsNotNull(str2, "thread");
        Intrinsics.checkParameterIsNotNull(str3, "post");
        this.board = str;
        this.thread = str2;
        this.post = str3;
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
