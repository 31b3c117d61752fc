// Stand-in for an imageboard's stored thread (not a library).
package standin.imageboard;

import java.util.ArrayList;
import java.util.List;

/** A thread: its posts in order (OP first) and its bump time. */
public final class ChanThread {
    final Board board;
    final List<Post> posts = new ArrayList<>();
    long bumped;
    public boolean sticky;
    public boolean closed;

    ChanThread(Board board, Post op) {
        this.board = board;
        posts.add(op);
        bumped = op.time;
    }

    public Post op() {
        return posts.get(0);
    }

    public long no() {
        return op().no;
    }

    public List<Post> posts() {
        synchronized (board.site) {
            return new ArrayList<>(posts);
        }
    }

    public int replies() {
        return posts.size() - 1;
    }

    public int images() {
        int n = 0;
        for (int i = 1; i < posts.size(); i++) {
            n += posts.get(i).files.size();
        }
        return n;
    }

    public long lastModified() {
        return posts.get(posts.size() - 1).time;
    }
}
