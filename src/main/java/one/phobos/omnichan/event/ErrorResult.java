/*
 * Carries a success flag and an error text that is never null: the main constructor rejects null,
 * and the default-argument form substitutes an empty string.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorResult {
    private final String error;
    private final boolean success;

    // Default-argument constructor: bit 2 of the mask means the error text was omitted
    public ErrorResult(boolean success, String error, int mask, DefaultConstructorMarker marker) {
        // Example: mask 2 with a null error gives an empty error text instead of a failed null
        // check.
        this(success, (mask & 2) != 0 ? "" : error);
    }

    public ErrorResult(boolean success, String error) {
        Intrinsics.checkParameterIsNotNull(error, "err");
        this.success = success;
        this.error = error;
    }

    public final boolean getSuccess() {
        return this.success;
    }

    public final String getError() {
        return this.error;
    }
}
