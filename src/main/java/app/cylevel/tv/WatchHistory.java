/*
 * Stores per-source viewing state in a local SQLite database: a capped list of recently watched
 * playlist entries for each kind, resume positions for partly watched media, and the last episode
 * opened for each series. watched, position and episode write rows keyed by source and URL or
 * series, and recent, resumeAt, continueWatching and lastEpisode read them back. continueWatching
 * joins progress to recent rows of kind 'Continue', so an item appears there only after both
 * watched with that kind and position have recorded it. clock formats millisecond durations for
 * display.
 */
package app.cylevel.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class WatchHistory extends SQLiteOpenHelper {
    /**
     * Positions within this many milliseconds (three minutes) of the end count as finished, and
     * positions under MIN_RESUME (one minute) are not worth resuming.
     */
    static final long END_MARGIN = 180000;
    static final long MIN_RESUME = 60000;
    /**
     * Cap on stored rows per source and kind, and also the read limit in recent.
     */
    static final int RECENT_LIMIT = 60;

    static final class Episode {
        final int number;
        final String seriesId;
        final int season;
        final String label;
        final String url;

        Episode(String series, String url, String label, int season, int number) {
            seriesId = series;
            this.url = url;
            this.label = label;
            this.season = season;
            this.number = number;
        }
    }

    static final class Progress {
        final PlaylistParser.Entry entry;
        final long position;
        final long duration;

        Progress(PlaylistParser.Entry entry, long position, long duration) {
            this.entry = entry;
            this.position = position;
            this.duration = duration;
        }
    }

    WatchHistory(Context context) {
        // onCreate runs only when the database file does not exist yet, so schema changes in
        // onCreate reach existing installs only through a higher version and onUpgrade.
        super(context, "mkd-history.db", null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on source, kind and url lets INSERT OR REPLACE in watched refresh an
        // entry's timestamp instead of duplicating it, and the index covers the watched-ordered
        // trim and reads.
        db.execSQL("CREATE TABLE recent(source TEXT NOT NULL,kind TEXT NOT NULL,url TEXT NOT NULL,"
                + "title TEXT NOT NULL,grp TEXT NOT NULL,type TEXT NOT NULL,epg_id TEXT NOT NULL,"
                + "logo TEXT NOT NULL,description TEXT NOT NULL,number INTEGER NOT NULL,"
                + "rating REAL NOT NULL,watched INTEGER NOT NULL,PRIMARY KEY(source,kind,url))");
        db.execSQL("CREATE INDEX recent_time ON recent(source,kind,watched)");
        db.execSQL("CREATE TABLE progress(source TEXT NOT NULL,url TEXT NOT NULL,"
                + "position INTEGER NOT NULL,duration INTEGER NOT NULL,updated INTEGER NOT NULL,"
                + "PRIMARY KEY(source,url))");
        // One row per series per source, so each call to episode overwrites the previously stored
        // episode for that series.
        db.execSQL("CREATE TABLE episodes(source TEXT NOT NULL,series_id TEXT NOT NULL,"
                + "url TEXT NOT NULL,label TEXT NOT NULL,season INTEGER NOT NULL,"
                + "number INTEGER NOT NULL,updated INTEGER NOT NULL,"
                + "PRIMARY KEY(source,series_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void watched(String source, String kind,
                 PlaylistParser.Entry entry) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // No column list is given, so the values must follow the column order of the CREATE
            // TABLE.
            db.execSQL("INSERT OR REPLACE INTO recent VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{source, kind, entry.url, entry.title, entry.group,
                            entry.type, entry.epgId, entry.logo, entry.description,
                            entry.number, entry.rating, System.currentTimeMillis()});
            // Trims to the RECENT_LIMIT newest URLs for this source and kind; for example,
            // inserting a 61st distinct URL deletes the oldest one. Running inside the transaction
            // makes the insert and the trim commit together.
            db.execSQL("DELETE FROM recent WHERE source=? AND kind=? AND url NOT IN "
                            + "(SELECT url FROM recent WHERE source=? AND kind=? "
                            + "ORDER BY watched DESC LIMIT " + RECENT_LIMIT + ")",
                    new Object[]{source, kind, source, kind});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    List<PlaylistParser.Entry> recent(String source, String kind) {
        List<PlaylistParser.Entry> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase()
                .rawQuery("SELECT title,url,grp,type,epg_id,logo,description,number,rating "
                                + "FROM recent WHERE source=? AND kind=? "
                                + "ORDER BY watched DESC LIMIT " + RECENT_LIMIT,
                        new String[]{source, kind})) {
            while (c.moveToNext()) {
                // Cursor indexes follow the SELECT list, not the table order: title is column 0
                // and url column 1.
                result.add(new PlaylistParser.Entry(c.getString(0), c.getString(1),
                        c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                        c.getString(6), c.getLong(7), c.getDouble(8)));
            }
        }
        return result;
    }

    long recentCount(String source, String kind) {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM recent WHERE source=? AND kind=?",
                new String[]{source, kind});
    }

    void position(String source, String url, long position, long duration) {
        SQLiteDatabase db = getWritableDatabase();
        // Too early or too close to the end: nothing worth resuming.
        if (position < MIN_RESUME || duration > 0 && position > duration - END_MARGIN) {
            db.delete("progress", "source=? AND url=?", new String[]{source, url});
            db.delete("recent", "source=? AND kind='Continue' AND url=?",
                    new String[]{source, url});
            return;
        }
        // An unknown negative duration is stored as 0.
        db.execSQL("INSERT OR REPLACE INTO progress VALUES(?,?,?,?,?)",
                new Object[]{source, url, position, Math.max(0, duration),
                        System.currentTimeMillis()});
    }

    long resumeAt(String source, String url) {
        try (Cursor c = getReadableDatabase()
                .rawQuery("SELECT position FROM progress WHERE source=? AND url=?",
                        new String[]{source, url})) {
            // Returns 0 when no row exists, meaning start from the beginning; since position never
            // stores values under MIN_RESUME, a nonzero result is at least one minute.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    List<Progress> continueWatching(String source, int limit) {
        List<Progress> result = new ArrayList<>();
        // Progress rows without a matching 'Continue' entry in recent are dropped by the join; the
        // most recently updated position comes first.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT r.title,r.url,r.grp,r.type,r.epg_id,r.logo,r.description,"
                        + "r.number,r.rating,p.position,p.duration FROM progress p "
                        + "JOIN recent r ON r.source=p.source AND r.url=p.url "
                        + "AND r.kind='Continue' WHERE p.source=? "
                        + "ORDER BY p.updated DESC LIMIT " + limit,
                new String[]{source})) {
            while (c.moveToNext()) {
                result.add(new Progress(new PlaylistParser.Entry(c.getString(0),
                        c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getLong(7), c.getDouble(8)),
                        c.getLong(9), c.getLong(10)));
            }
        }
        return result;
    }

    /**
     * Same deletions as the clearing branch of position, done regardless of how far playback got.
     */
    void forget(String source, String url) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("progress", "source=? AND url=?", new String[]{source, url});
        db.delete("recent", "source=? AND kind='Continue' AND url=?",
                new String[]{source, url});
    }

    void episode(String source, String seriesId, String url, String label,
                 int season, int number) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO episodes VALUES(?,?,?,?,?,?,?)",
                new Object[]{source, seriesId, url, label, season, number,
                        System.currentTimeMillis()});
    }

    Episode lastEpisode(String source, String seriesId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT url,label,season,number FROM episodes WHERE source=? AND series_id=?",
                new String[]{source, seriesId})) {
            // The primary key allows at most one matching row; null means no episode was recorded
            // for this series.
            return c.moveToFirst() ? new Episode(seriesId, c.getString(0), c.getString(1),
                    c.getInt(2), c.getInt(3)) : null;
        }
    }

    /**
     * For example, 3,725,000 ms gives 3725 seconds and "1:02:05", while 125,000 ms gives "2:05";
     * Locale.US keeps the digits ASCII.
     */
    static String clock(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
