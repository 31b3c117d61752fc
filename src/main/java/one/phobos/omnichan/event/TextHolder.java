/*
 * Wraps text that the constructor checks is non-null, so getText never returns null.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

public final class TextHolder {
    private final String text;

    public TextHolder(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }
}
