/*
 * Turns a status code into a user-facing message once, when the object is built, and keeps only
 * that message readable.
 */
package one.phobos.omnichan.event;

public final class NetworkError {
    private final int code;
    private final String message;

    public NetworkError(int code) {
        this.code = code;
        // Example: -1 gives the connection text, 404 and 502 their own texts, and any other code,
        // such as 500, the generic try-again text.
        this.message = code != -1 ? code != 404 ? code != 502 ? "Something went wrong. Please try again later" : "502 server error (aka not this apps fault)" : "404 page not found" : "Unable to connect. Please check your connection";
    }

    public final String getMessage() {
        return this.message;
    }
}
