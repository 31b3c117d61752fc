/*
 * Wraps a post number kept as a string, checked non-null at construction and stored without
 * parsing.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

public final class PostNumber {
    private final String postNum;

    public PostNumber(String postNum) {
        Intrinsics.checkParameterIsNotNull(postNum, "postNum");
        this.postNum = postNum;
    }

    public final String getPostNum() {
        return this.postNum;
    }
}
