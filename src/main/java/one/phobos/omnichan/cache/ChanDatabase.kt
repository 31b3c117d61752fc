/*
 * Keeps the app's local state in one SQLite database: bookmarked threads with a thumbnail, the
 * user's own posts and their passwords, last scroll positions, the saved board list, hidden
 * threads, filters, gallery photo info, and draft replies and names. Callers get the one shared
 * helper through getInstance, and each query runs inside Anko's use block on it. Most rows are
 * found by their chan, board and thread strings, not by row id; bookmarks are the main exception.
 * onCreate builds every table at the current schema, while onUpgrade adds them step by step for
 * older installs. Adding or removing a bookmark is announced on the default EventBus as a
 * BookmarkAction.
 */
package one.phobos.omnichan.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.text.Html

import com.bumptech.glide.Glide

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException

import one.phobos.omnichan.api.Site
import one.phobos.omnichan.event.BookmarkAction
import one.phobos.omnichan.models.BookmarkPost
import one.phobos.omnichan.models.ChanBoardListItem
import one.phobos.omnichan.models.Filter
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.models.Post

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.db.BLOB
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.IntParser
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.StringParser
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update
import org.jetbrains.anko.verbose

/**
 * The version 14 passed to the helper decides whether onUpgrade runs; a schema change needs both a
 * higher number here and a matching step in onUpgrade, because onCreate only runs when no database
 * file exists yet.
 */
class ChanDatabase(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "MyDatabase", null, 14), AnkoLogger {
    companion object {
        /**
         * Built from the application context, so the shared helper keeps no Activity alive.
         */
        private var instance: ChanDatabase? = null

        /**
         * Synchronized so that two threads calling this at the same time cannot each build a
         * helper; the throw on the return line cannot be reached, since instance was just set
         * under the lock, and is there only to satisfy the nullable type.
         */
        public @Synchronized
        fun getInstance(ctx: Context): ChanDatabase {
            if (instance == null) {
                instance = ChanDatabase(ctx.applicationContext)
            }
            return instance ?: throw NullPointerException()
        }
    }

    /**
     * Every table is created with the if-not-exists flag set to true. The rowParser lambdas below
     * read columns by their position, so the column order here must match their parameter order.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Bookmarks: photo holds JPEG bytes of the opening post's thumbnail, and position is the
        // drawer order that getBookmarks sorts by.
        db.createTable("PinnedThreads", true,
                "id" to INTEGER + PRIMARY_KEY,
                "chan" to TEXT,
                "board" to TEXT,
                "thread" to TEXT,
                "time" to INTEGER,
                "subject" to TEXT,
                "comment" to TEXT,
                "photo" to BLOB,
                "position" to INTEGER)

        // One row per post the user made; for a new thread the thread column holds the post's own
        // number (see saveUserPost).
        db.createTable("UserPosts", true,
                "id" to INTEGER + PRIMARY_KEY,
                "chan" to TEXT,
                "board" to TEXT,
                "thread" to TEXT,
                "post" to TEXT,
                "password" to TEXT)

        // At most one row per chan, board and thread, kept that way by saveThreadPosition.
        db.createTable("ThreadLastPosition", true,
                "id" to INTEGER + PRIMARY_KEY,
                "chan" to TEXT,
                "board" to TEXT,
                "thread" to TEXT,
                "position" to INTEGER)

        // The user's board list; position gives the order that getBoards sorts by.
        db.createTable("BoardList", true,
                "id" to INTEGER + PRIMARY_KEY,
                "position" to INTEGER,
                "board" to TEXT,
                "title" to TEXT,
                "chan" to TEXT)
                
        db.createTable("HiddenThreads", true,
                "id" to INTEGER + PRIMARY_KEY,
                "chan" to TEXT,
                "board" to TEXT,
                "thread" to TEXT)

        // Lists are stored as comma-joined text and booleans as 0 or 1; filterParser and
        // insertFilter both rely on this encoding.
        db.createTable("Filters", true,
                "id" to INTEGER + PRIMARY_KEY,
                "pattern" to TEXT,
                "chans" to TEXT,
                "allChans" to INTEGER,
                "boards" to TEXT,
                "allBoards" to INTEGER,
                "action" to INTEGER,
                "filterType" to TEXT,
                "isRegex" to INTEGER,
                "ignoreCase" to INTEGER)

        // Has no chan, board or thread column, so it holds a single gallery; replacePhotos swaps
        // out the whole set.
        db.createTable("PhotoInfo", true,
                "id" to INTEGER + PRIMARY_KEY,
                "thumbnailUrl" to TEXT,
                "photoUrl" to TEXT,
                "filename" to TEXT,
                "galleryPosition" to INTEGER)

        // Draft replies, one per thread, kept unique by saveReply.
        db.createTable("SavedReplies", true,
                "id" to INTEGER + PRIMARY_KEY,
                "chan" to TEXT,
                "board" to TEXT,
                "thread" to TEXT,
                "reply" to TEXT)

        // Saved poster names, one per chan and board, kept unique by saveName.
        db.createTable("SavedNames", true,
                "id" to INTEGER + PRIMARY_KEY,
                "chan" to TEXT,
                "board" to TEXT,
                "name" to TEXT)
    }

    /**
     * The lambda's parameters map to the Filters columns in table order, including id, which is
     * read but not used. For example, chans "a,b" becomes ["a", "b"], and filterType "0,2" becomes
     * [0, 2].
     */
    val filterParser = rowParser { id: Int, pattern: String, chans: String, allChans: Int, boards: String,
                                             allBoards: Int, action: Int, filterType: String, isRegex: Int, ignoreCase: Int ->
        Filter(pattern, chans.split(","), allChans == 1, boards.split(","), allBoards == 1, action, filterType.split(",").map { it.toInt() }, isRegex == 1, ignoreCase == 1)
    }

    /**
     * Writes the same encoding that filterParser reads back, so a change to either side has to be
     * made to both.
     */
    public fun insertFilter(filter: Filter) {
        use {
            insert("Filters",
                    "pattern" to filter.pattern,
                    "chans" to filter.chans.joinToString(","),
                    "allChans" to if (filter.allChans) 1 else 0,
                    "boards" to filter.boards.joinToString(","),
                    "allBoards" to if (filter.allBoards) 1 else 0,
                    "action" to filter.action,
                    "filterType" to filter.filterType.joinToString(","),
                    "isRegex" to if (filter.isRegex) 1 else 0,
                    "ignoreCase" to if (filter.ignoreCase) 1 else 0)
        }
    }

    public fun getFilters(): List<Filter> {
        return use {
            select("Filters")
                    .parseList(filterParser)
        }
    }

    /**
     * Matches on every stored column except id, isRegex and ignoreCase, so two filters that differ
     * only in those two flags are deleted together. Values are encoded exactly as insertFilter
     * writes them, so that the text comparisons match.
     */
    public fun deleteFilter(filter: Filter) {
        use {
            delete("Filters", "pattern = {pattern} "
                    + "AND chans = {chans} "
                    + "AND allChans = {allChans} "
                    + "AND boards = {boards} "
                    + "AND allBoards = {allBoards} "
                    + "AND action = {action} AND filterType = {filterType}",
                    "pattern" to filter.pattern,
                    "chans" to filter.chans.joinToString(","),
                    "allChans" to if (filter.allChans) 1 else 0,
                    "boards" to filter.boards.joinToString(","),
                    "allBoards" to if (filter.allBoards) 1 else 0,
                    "action" to filter.action,
                    "filterType" to filter.filterType.joinToString(","))
        }
    }

    /**
     * With no where clause, every filter row is removed.
     */
    public fun clearFilters() {
        use {
            delete("Filters")
        }
    }

    /**
     * Returns null when no name is saved. parseOpt expects at most one row, which saveName keeps
     * true.
     */
    public fun getSavedName(chan: String, board: String): String? {
        return use {
            select("SavedNames", "name")
                    .whereArgs("(board = {board}) and (chan = {chan})", "board" to board, "chan" to chan)
                    .parseOpt(StringParser)
        }
    }

    public fun deleteSavedName(chan: String, board: String) {
        use {
            delete("SavedNames", "(board = {board}) and (chan = {chan})",
                    "board" to board, "chan" to chan)
        }
    }

    /**
     * Reads and then writes inside one transaction. Updating when a row exists and inserting
     * otherwise keeps a single row per chan and board.
     */
    public fun saveName(chan: String, board: String, name: String) {
        use {
            transaction {
                val existing = select("SavedNames", "name")
                        .whereArgs("(board = {board}) and (chan = {chan})",
                                "board" to board, "chan" to chan)
                        .parseOpt(StringParser)
                // A stored name is never NULL, because name is a non-null String, so a null here
                // only means no row exists.
                if (existing != null) {
                    update("SavedNames", "name" to name)
                            .whereArgs("(board = {board}) and (chan = {chan})",
                                    "board" to board, "chan" to chan)
                            .exec()
                } else {
                    insert("SavedNames",
                            "chan" to chan,
                            "board" to board,
                            "name" to name)
                }
            }
        }
    }

    /**
     * Returns an empty string rather than null when no draft exists, so callers can put it
     * straight into a text field.
     */
    public fun getSavedReply(chan: String, board: String, thread: String): String {
        return use {
            select("SavedReplies", "reply")
                    .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to board, "thread" to thread, "chan" to chan)
                    .parseOpt(StringParser) ?: ""
        }
    }

    public fun deleteSavedReply(chan: String, board: String, thread: String) {
        use {
            delete("SavedReplies", "(board = {board}) and (thread = {thread}) and (chan = {chan})",
                    "board" to board, "thread" to thread, "chan" to chan)
        }
    }

    /**
     * The same update-or-insert pattern as saveName, keyed per thread, so the table holds one
     * draft per chan, board and thread.
     */
    public fun saveReply(chan: String, board: String, thread: String, reply: String) {
        use {
            transaction {
                val existing = select("SavedReplies", "reply")
                        .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                                "board" to board, "thread" to thread, "chan" to chan)
                        .parseOpt(StringParser)
                if (existing != null) {
                    // The placeholders are listed in a different order than in the select; Anko
                    // binds them by name, so the order does not matter.
                    update("SavedReplies", "reply" to reply)
                            .whereArgs("(board = {board}) and (chan = {chan}) and (thread = {thread})",
                                    "board" to board, "thread" to thread, "chan" to chan)
                            .exec()
                } else {
                    insert("SavedReplies",
                            "chan" to chan,
                            "board" to board,
                            "thread" to thread,
                            "reply" to reply)
                }
            }
        }
    }

    /**
     * The row id is read but dropped; only the four photo fields reach PhotoInfo.
     */
    val photoInfoParser = rowParser { id: Int, thumbnailUrl: String, photoUrl: String, filename: String, galleryPosition: Int ->
        PhotoInfo(thumbnailUrl, photoUrl, filename, galleryPosition)
    }

    /**
     * The delete and the inserts share one transaction. If an insert throws, the transaction is
     * not marked successful, so it rolls back and the previous photos remain.
     */
    public fun replacePhotos(photos: List<PhotoInfo>) {
        use {
            transaction {
                delete("PhotoInfo")
                for (photo in photos) {
                    insert("PhotoInfo",
                            "thumbnailUrl" to photo.thumbnailUrl,
                            "photoUrl" to photo.photoUrl,
                            "filename" to photo.filename,
                            "galleryPosition" to photo.galleryPosition)
                }
            }
        }
    }

    /**
     * Appends without checking for duplicates, so passing the same list twice stores every photo
     * twice.
     */
    public fun addPhotos(photos: List<PhotoInfo>) {
        use {
            transaction {
                for (photo in photos) {
                    insert("PhotoInfo",
                            "thumbnailUrl" to photo.thumbnailUrl,
                            "photoUrl" to photo.photoUrl,
                            "filename" to photo.filename,
                            "galleryPosition" to photo.galleryPosition)
                }
            }
        }
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order SQLite returns them; each item
     * carries its own galleryPosition.
     */
    public fun getPhotos(): List<PhotoInfo> {
        return use {
            select("PhotoInfo")
                    .parseList(photoInfoParser)
        }
    }

    /**
     * Column order must match the BoardList definition: id, position, board, title, chan.
     */
    val boardListParser = rowParser { id: Int, position: Int, board: String, title: String, chan: String ->
        ChanBoardListItem(position, board, title, chan)
    }

    /**
     * No duplicate check; inserting the same board twice gives two rows, and deleteBoard later
     * removes both.
     */
    public fun insertBoard(chanBoard: ChanBoardListItem) {
        use {
            insert("BoardList",
                    "position" to chanBoard.position,
                    "board" to chanBoard.board,
                    "title" to chanBoard.title,
                    "chan" to chanBoard.chan)
        }
    }

    /**
     * Each insert stands on its own with no transaction around them, so a failure partway through
     * keeps the rows that were already written.
     */
    public fun insertBoards(chanBoards: List<ChanBoardListItem>) {
        use {
            for (chanBoard in chanBoards) {
                insert("BoardList",
                        "position" to chanBoard.position,
                        "board" to chanBoard.board,
                        "title" to chanBoard.title,
                        "chan" to chanBoard.chan)
            }
        }
    }

    /**
     * Matches only on board and chan; position and title play no part in the match.
     */
    public fun deleteBoard(chanBoard: ChanBoardListItem) {
        use {
            delete("BoardList", "(board = {board}) and (chan = {chan})",
                    "board" to chanBoard.board, "chan" to chanBoard.chan)
        }
    }

    /**
     * Changes only this board's row, so keeping the other positions consistent is up to the
     * caller.
     */
    public fun updateBoardPosition(chanBoard: ChanBoardListItem, position: Int) {
        use {
            update("BoardList",
                    "position" to position)
                    .whereArgs("(board = {board}) and (chan = {chan})",
                            "board" to chanBoard.board,
                            "chan" to chanBoard.chan)
                    .exec()
        }
    }

    /**
     * Bookmarks are matched by row id, unlike boards, which are matched by board and chan.
     */
    public fun updateBookmarkPosition(bookmarkPost: BookmarkPost, position: Int) {
        use {
            update("PinnedThreads",
                    "position" to position)
                    .whereArgs("(id = {id})",
                            "id" to bookmarkPost.id)
                    .exec()
        }
    }

    /**
     * Sorted by position ascending, which is the order updateBoardPosition writes.
     */
    public fun getBoards(): List<ChanBoardListItem> {
        return use {
            select("BoardList")
                    .orderBy("position", SqlOrderDirection.ASC)
                    .parseList(boardListParser)
        }
    }

    /**
     * For example, a new thread posted from the index with postNumber "123" is stored with thread
     * "123", so getUserPosts(chan, board, "123") finds it.
     */
    public fun saveUserPost(chan: String, board: String, thread: String, postNumber: String, password: String) {
        use {
            // A post made from the board index starts its own thread
            insert("UserPosts",
                    "chan" to chan,
                    "board" to board,
                    "thread" to if (thread != "index") thread else postNumber,
                    "post" to postNumber,
                    "password" to password)
        }
    }

    /**
     * A missing row reads as -1. Any stored position, 0 included, is greater than -1 and is
     * updated in place; otherwise a row is inserted. Both steps share one transaction.
     */
    public fun saveThreadPosition(chan: String, board: String, thread: String, position: Int) {
        use {
            transaction {
                val existingPosition = select("ThreadLastPosition", "position")
                        .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                                "board" to board, "thread" to thread, "chan" to chan)
                        .limit(1)
                        .parseOpt(IntParser) ?: -1
                if (existingPosition > -1) {
                    update("ThreadLastPosition", "position" to position)
                            .whereArgs("(board = {board}) and (chan = {chan}) and (thread = {thread})",
                                    "board" to board, "thread" to thread, "chan" to chan)
                            .exec()
                } else {
                    insert("ThreadLastPosition",
                            "chan" to chan,
                            "board" to board,
                            "thread" to thread,
                            "position" to position)
                }
            }
        }
    }

    /**
     * Returns 0 when this thread has no saved position.
     */
    public fun getThreadPosition(chan: String, board: String, thread: String): Int {
        return use {
            select("ThreadLastPosition", "position")
                    .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to board, "thread" to thread, "chan" to chan)
                    .limit(1)
                    .parseOpt(IntParser) ?: 0
        }
    }

    /**
     * Returns the numbers of every post the user made in this thread, including the opening post
     * when saveUserPost mapped it to its own thread.
     */
    public fun getUserPosts(chan: String, board: String, thread: String): List<String> {
        return use {
            select("UserPosts", "post")
                    .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to board, "thread" to thread, "chan" to chan)
                    .parseList(StringParser)
        }
    }

    /**
     * Returns an empty string when no password is stored for this post.
     */
    public fun getUserPostPassword(chan: String, board: String, thread: String, post: String): String {
        return use {
            select("UserPosts", "password")
                    .whereArgs("(post = {post}) and (board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "post" to post, "board" to board, "thread" to thread, "chan" to chan)
                    .parseOpt(StringParser) ?: ""
        }
    }

    /**
     * time is read as Long to match the INTEGER column. A NULL photo becomes an empty array, the
     * same value pinThread stores when no thumbnail loads.
     */
    val bookmarkParser = rowParser { id: Int, chan: String, board: String, thread: String, time: Long, subject: String,
                                               comment: String, photo: ByteArray?, position: Int ->
        BookmarkPost(id, position, chan, board, thread, time, subject, comment, photo ?: byteArrayOf())
    }

    /**
     * Sorted by position ascending, the order used when pinning, when migrating in onUpgrade and
     * by updateBookmarkPosition.
     */
    public fun getBookmarks(): List<BookmarkPost> {
        return use {
            select("PinnedThreads")
                    .orderBy("position", SqlOrderDirection.ASC)
                    .parseList(bookmarkParser)
        }
    }

    /**
     * Returns null when no bookmark has this id.
     */
    public fun getBookmarkById(id: Int): BookmarkPost? {
        return use {
            select("PinnedThreads")
                    .whereArgs("(id = {id})", "id" to id)
                    .parseOpt(bookmarkParser)
        }
    }

    /**
     * The chan is matched by Site.getTitle(), the same value pinThread stores. Ids are collected
     * first, and each row is deleted on its own, followed by a DELETE event for that id, so
     * listeners can drop the matching drawer row. The events are posted on the calling thread, and
     * the deletes are not wrapped in a transaction.
     */
    public fun removeBookmarks(chan: Site, board: String, thread: String) {
        use {
            val idList = select("PinnedThreads", "id")
                    .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to board, "thread" to thread, "chan" to chan.getTitle())
                    .parseList(IntParser)
            for (id in idList) {
                delete("PinnedThreads", "(id = {id})", "id" to id)
                EventBus.getDefault().post(BookmarkAction(BookmarkAction.DELETE, id, null))
            }
        }
    }

    /**
     * Counts rows by loading every id. pinThread uses the count as the new bookmark's position.
     */
    public fun getBookmarkCount(): Int {
        return use {
            select("PinnedThreads", "id")
                    .parseList(IntParser)
                    .size
        }
    }

    /**
     * A missing row gives null, and null == thread is false. limit(1) keeps duplicate bookmarks
     * from making parseOpt throw.
     */
    public fun isBookmarked(chan: String, board: String, thread: String): Boolean {
        return use {
            val bookmarkedThread: String? = select("PinnedThreads", "thread")
                    .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to board, "thread" to thread, "chan" to chan)
                    .limit(1)
                    .parseOpt(StringParser)
            return@use bookmarkedThread == thread
        }
    }

    /**
     * Deletes every bookmark without posting any BookmarkAction events, unlike removeBookmarks.
     */
    public fun clearBookmarks() {
        use {
            delete("PinnedThreads")
        }
    }

    public fun clearHiddenThreads() {
        use {
            delete("HiddenThreads")
        }
    }

    /**
     * Returns the thread numbers hidden on this board, for the caller to leave out of the board's
     * list.
     */
    public fun getHiddenThreads(chan: String, board: String): List<String> {
        return use {
            select("HiddenThreads", "thread")
                    .whereArgs("(board = {board}) and (chan = {chan})",
                            "board" to board, "chan" to chan)
                    .parseList(StringParser)
        }
    }

    /**
     * Deletes every matching row, including duplicates left by hideThread.
     */
    public fun unhideThread(chan: String, board: String, thread: String) {
        use {
            delete("HiddenThreads", "(board = {board}) and (thread = {thread}) and (chan = {chan})",
                    "board" to board, "thread" to thread, "chan" to chan)
        }
    }

    /**
     * No duplicate check; hiding the same thread twice gives two rows, which unhideThread removes
     * together.
     */
    public fun hideThread(chan: String, board: String, thread: String) {
        use {
            insert("HiddenThreads",
                    "chan" to chan,
                    "board" to board,
                    "thread" to thread)
        }
    }

    /**
     * Each step runs when the old version is below the version that brought that change, in
     * ascending order. For example, upgrading from 9 to 14 runs the steps for 10, 13 and 14.
     * createTable is called with the if-not-exists flag, so a table that already exists is left as
     * it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            db.createTable("UserPosts", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "chan" to TEXT,
                    "board" to TEXT,
                    "thread" to TEXT,
                    "post" to TEXT,
                    "password" to TEXT)
        }
        if (oldVersion < 4) {
            db.createTable("BoardList", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "position" to INTEGER,
                    "board" to TEXT,
                    "title" to TEXT,
                    "chan" to TEXT)
        }
        if (oldVersion < 5) {
            db.createTable("ThreadLastPosition", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "chan" to TEXT,
                    "board" to TEXT,
                    "thread" to TEXT,
                    "position" to INTEGER)
        }
        if (oldVersion < 8) {
            // The added column is NULL on every existing row, so the loop below gives each row a
            // number.
            db.execSQL("ALTER TABLE PinnedThreads ADD COLUMN position INTEGER;")
            // Number existing bookmarks, newest first
            val idList = db.select("PinnedThreads", "id")
                    .orderBy("id", SqlOrderDirection.DESC)
                    .parseList(IntParser)
            // For example, ids 1, 2 and 5 get positions 2, 1 and 0.
            var i = 0;
            for (id in idList) {
                db.update("PinnedThreads", "position" to i)
                        .whereArgs("(id = {id})", "id" to id)
                        .exec()
                i += 1
            }
        }
        if (oldVersion < 9) {
            // Every saved thread scroll position is dropped in this step, before HiddenThreads is
            // created.
            db.delete("ThreadLastPosition");
            db.createTable("HiddenThreads", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "chan" to TEXT,
                    "board" to TEXT,
                    "thread" to TEXT)
        }
        if (oldVersion < 10) {
            db.createTable("Filters", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "pattern" to TEXT,
                    "chans" to TEXT,
                    "allChans" to INTEGER,
                    "boards" to TEXT,
                    "allBoards" to INTEGER,
                    "action" to INTEGER,
                    "filterType" to TEXT,
                    "isRegex" to INTEGER,
                    "ignoreCase" to INTEGER)
        }

        // These two verbose log lines come through AnkoLogger.
        verbose("Old version: $oldVersion")
        verbose("New version: $newVersion")

        if (oldVersion < 13) {
            db.createTable("PhotoInfo", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "thumbnailUrl" to TEXT,
                    "photoUrl" to TEXT,
                    "filename" to TEXT,
                    "galleryPosition" to INTEGER)
        }

        // Both draft tables arrive in the same step, so an upgrade from version 13 creates both.
        if (oldVersion < 14) {
            db.createTable("SavedReplies", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "chan" to TEXT,
                    "board" to TEXT,
                    "thread" to TEXT,
                    "reply" to TEXT)
            db.createTable("SavedNames", true,
                    "id" to INTEGER + PRIMARY_KEY,
                    "chan" to TEXT,
                    "board" to TEXT,
                    "name" to TEXT)
        }
    }

    /**
     * Runs on a background coroutine, so the caller does not wait for the insert.
     * SQLiteDatabase.insert returns -1 when it fails, for example when a row with this id already
     * exists, and in that case no event is posted.
     */
    fun addBookmark(bookmark: BookmarkPost) {
        bg {
            val id = use {
                insert("PinnedThreads",
                        // The undo re-adds removed bookmarks: keeping their ids keeps the drawer rows
                        // (whose item ids are bookmark ids) pointing at them.
                        "id" to bookmark.id,
                        "chan" to bookmark.chan,
                        "board" to bookmark.board,
                        "thread" to bookmark.thread,
                        "time" to bookmark.time,
                        "subject" to bookmark.subject,
                        "comment" to bookmark.comment,
                        "photo" to bookmark.photo,
                        "position" to bookmark.position)
            }
            // The event carries the id that was written together with the caller's own
            // BookmarkPost.
            if (id > -1) {
                EventBus.getDefault().post(BookmarkAction(BookmarkAction.ADD, id.toInt(), bookmark))
            }
        }
    }

    public fun pinThread(chan: Site, board: String, thread: String, op: Post, context: Context) {
        // Glide's submit().get() blocks until the image loads, so this must stay off the main
        // thread. With an empty thumbnail_string, or one that fails to load, the stored photo is
        // an empty byte array.
        bg {
            // The stream stays empty unless a thumbnail loads, so the stored photo is then a
            // zero-length array.
            val stream = ByteArrayOutputStream()
            if (op.thumbnail_string != "") try {
                Glide.with(context)
                        .asBitmap()
                        .load(op.thumbnail_string)
                        .submit()
                        .get()
                        .compress(Bitmap.CompressFormat.JPEG, 100, stream)
            } catch (e: ExecutionException) {
                // The thread is pinned without its picture.
            }
            // New bookmarks go after the existing ones: with three bookmarks at positions 0, 1 and
            // 2, this one gets 3. The count is taken in its own use call, apart from the insert
            // below.
            val position = getBookmarkCount()
            // No id is supplied, so SQLite assigns the row id, and insert returns it.
            val id = use {
                insert("PinnedThreads",
                        "chan" to chan.getTitle(),
                        "board" to board,
                        "thread" to thread,
                        "time" to op.time,
                        "subject" to op.subject,
                        "comment" to Html.fromHtml(op.comment).toString(),
                        "photo" to stream.toByteArray(),
                        "position" to position)
            }
            // The event's BookmarkPost is built from the same values that were inserted, including
            // the new id and position, so listeners can show it without reading the row back.
            if (id > -1) {
                EventBus.getDefault().post(BookmarkAction(BookmarkAction.ADD, id.toInt(),
                        BookmarkPost(id.toInt(), position, chan.getTitle(), board, thread, op.time, op.subject,
                                Html.fromHtml(op.comment).toString(), stream.toByteArray())))
            }
        }
    }
}
