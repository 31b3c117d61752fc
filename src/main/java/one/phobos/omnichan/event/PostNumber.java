package one.phobos.omnichan.event;

import kotlin.e.b.j;

/**
 * Immutable carrier for a post number kept as a string.
 */
public final class PostNumber {
    private final String postNum;

    public PostNumber(String str) {
        j.b(str, "postNum");
        this.postNum = str;
    }

    public final String getPostNum() {
        return this.postNum;
    }
}
