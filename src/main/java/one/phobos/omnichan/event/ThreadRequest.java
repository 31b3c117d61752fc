package one.phobos.omnichan.event;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Carries a code together with a thread id, error text and password for one thread.
 */
public final class ThreadRequest {
    private final int code;
    private final String error;
    private final String password;
    private final String threadId;

    public ThreadRequest(int i, String str, String str2, String str3) {
        Intrinsics.checkParameterIsNotNull(str, "threadId");
        Intrinsics.checkParameterIsNotNull(str2, "err");
        Intrinsics.checkParameterIsNotNull(str3, "password");
        this.code = i;
        this.threadId = str;
        this.error = str2;
        this.password = str3;
    }

    // Default-argument constructor: each mask bit marks an omitted string argument
    public ThreadRequest(int i, String str, String str2, String str3, int i2, DefaultConstructorMarker gVar) {
        // The code has no default. Each omitted string (thread id, error, password) becomes an
        // empty string, never null.
        this(i, (i2 & 2) != 0 ? "" : str, (i2 & 4) != 0 ? "" : str2, (i2 & 8) != 0 ? "" : str3);
    }

    public final int getCode() {
        return this.code;
    }

    public final String getThreadId() {
        return this.threadId;
    }

    public final String getError() {
        return this.error;
    }

    public final String getPassword() {
        return this.password;
    }
}
