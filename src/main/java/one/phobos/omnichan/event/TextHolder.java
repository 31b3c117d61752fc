package one.phobos.omnichan.event;

import kotlin.e.b.j;

/**
 * Immutable carrier for one text string, fixed at construction.
 */
public final class TextHolder {
    private final String text;

    public TextHolder(String str) {
        j.b(str, "text");
        this.text = str;
    }

    public final String getText() {
        return this.text;
    }
}
