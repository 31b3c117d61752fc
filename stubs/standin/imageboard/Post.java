// Stand-in for an imageboard's stored post (not a library).
package standin.imageboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One stored post, as received; comment is the HTML rendered when it was posted. */
public final class Post {
    public final long no;
    /** The thread's number, 0 for an OP. */
    public final long resto;
    /** Seconds since the epoch. */
    public final long time;
    public final String name;
    public final String email;
    public final String subject;
    /** The comment as submitted. */
    public final String text;
    /** The comment's HTML as the site's JSON serves it. */
    public final String comment;
    public final String password;
    public final String country;
    public final String countryName;
    public final String trollCountry;
    /** An embedded video's page URL, or "". */
    public String embed = "";
    final List<Upload> files = new ArrayList<>();

    Post(long no, long resto, long time, String name, String email, String subject, String text, String comment,
            String password, String country, String countryName, String trollCountry) {
        this.no = no;
        this.resto = resto;
        this.time = time;
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.text = text;
        this.comment = comment;
        this.password = password;
        this.country = country;
        this.countryName = countryName;
        this.trollCountry = trollCountry;
    }

    public long threadNo() {
        return resto == 0 ? no : resto;
    }

    public List<Upload> files() {
        return Collections.unmodifiableList(files);
    }

    @Override
    public String toString() {
        return "Post " + no + " (thread " + threadNo() + "): " + text;
    }
}
