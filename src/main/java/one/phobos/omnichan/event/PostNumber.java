package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable carrier for a post number kept as a string.
 */
public final class PostNumber {
    private final String postNum;

    public PostNumber(String str) {
        Intrinsics.checkParameterIsNotNull(str, "postNum");
        this.postNum = str;
    }

    public final String getPostNum() {
        return this.postNum;
    }
}
