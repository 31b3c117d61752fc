/*
 * An immutable result of a thread request: a numeric code plus thread id, error and password
 * strings, which the main constructor checks are all non-null.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThreadRequest {
    private final int code;
    private final String error;
    private final String password;
    private final String threadId;

    public ThreadRequest(int code, String threadId, String error, String password) {
        Intrinsics.checkParameterIsNotNull(threadId, "threadId");
        Intrinsics.checkParameterIsNotNull(error, "err");
        Intrinsics.checkParameterIsNotNull(password, "password");
        this.code = code;
        this.threadId = threadId;
        this.error = error;
        this.password = password;
    }

    // Default-argument constructor: each mask bit marks an omitted string argument
    public ThreadRequest(int code, String threadId, String error, String password, int mask, DefaultConstructorMarker marker) {
        // Example: mask 12 keeps the thread id as given and replaces both error and password with
        // empty strings; the code is never defaulted.
        this(code, (mask & 2) != 0 ? "" : threadId, (mask & 4) != 0 ? "" : error, (mask & 8) != 0 ? "" : password);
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
