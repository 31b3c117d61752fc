/*
 * Holds a start and end page exactly as given; nothing orders or checks them, so start may exceed
 * end.
 */
package one.phobos.omnichan.event;

public final class PageRange {
    private final int end;
    private final int start;

    public PageRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }
}
