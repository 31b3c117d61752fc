/*
 * Wraps a single int that cannot change after construction.
 */
package one.phobos.omnichan.event;

public final class IntHolder {
    private final int value;

    public IntHolder(int i) {
        this.value = i;
    }

    public final int getValue() {
        return this.value;
    }
}
