package one.phobos.omnichan.event;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorResult {
    private final String error;
    private final boolean success;

    // Default-argument constructor: bit 2 of the mask means the error text was omitted
    public ErrorResult(boolean z, String str, int i, DefaultConstructorMarker gVar) {
        // Success has no default, so only the error bit is tested. An omitted error becomes an
        // empty string.
        this(z, (i & 2) != 0 ? "" : str);
    }

    public ErrorResult(boolean z, String str) {
        Intrinsics.checkParameterIsNotNull(str, "err");
        this.success = z;
        this.error = str;
    }

    public final boolean getSuccess() {
        return this.success;
    }

    public final String getError() {
        return this.error;
    }
}
