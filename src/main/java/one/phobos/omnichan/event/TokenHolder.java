/*
 * Wraps a token string that the constructor rejects if null, so getToken never returns null.
 */
package one.phobos.omnichan.event;

import kotlin.jvm.internal.Intrinsics;

public final class TokenHolder {
    private final String token;

    public TokenHolder(String token) {
        Intrinsics.checkParameterIsNotNull(token, "token");
        this.token = token;
    }

    public final String getToken() {
        return this.token;
    }
}
