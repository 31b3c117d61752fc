package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable carrier for one text string, fixed at construction.
 */
public final class TextHolder {
    private final String text;

    public TextHolder(String str) {
        Intrinsics.checkParameterIsNotNull(str, "text");
        this.text = str;
    }

    public final String getText() {
        return this.text;
    }
}
