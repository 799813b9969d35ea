/*
 * Keeps a local SQLite store with a replaceable cache of hosts and their videos, the signed-in
 * user's profile and asset counters, and per-user watch history, playback positions and completion
 * records. One process-wide helper comes from getInstance, and each method that touches data opens
 * the database through getReadableDatabase or getWritableDatabase, catches and logs any exception,
 * and closes the database in a finally block. Callers therefore learn of a failure only through an
 * empty or partial list, false, 0, null or an unchanged table. The column constants are shared by
 * onCreate, onUpgrade and every query, so changing one alters the schema and every read and write
 * of that column together. Bulk replacement of the host cache and of a user's watch history runs
 * inside a transaction, so a failure keeps the previous rows.
 */
package com.selvifen.zoocast.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selvifen.zoocast.model.CompletedVideo;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.model.WatchHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate when the file is new and onUpgrade when
 * the stored schema version is below DATABASE_VERSION; the private constructor means instances
 * come only from getInstance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "zoocast.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with their
     * old number; onUpgrade has steps only for stored versions below 5, 7, 9 and 10, so a database
     * stored at version 10 just takes the new number.
     */
    private static final int DATABASE_VERSION = 11;

    // Table names
    private static final String TABLE_HOSTS = "hosts";
    private static final String TABLE_VIDEOS = "videos";
    private static final String TABLE_USERS = "users";
    private static final String TABLE_WATCH_HISTORY = "watch_history";
    /**
     * Keyed by the pair of video id and user id, so it holds at most one saved position for each
     * user and video.
     */
    private static final String TABLE_VIDEO_PROGRESS = "video_progress";
    /**
     * Append-only log of finished videos; nothing in its layout stops the same user and video pair
     * from appearing more than once.
     */
    private static final String TABLE_COMPLETED_VIDEOS = "completed_videos";

    // Singleton instance
    private static DatabaseHelper instance;

    // Column names
    private static final String COLUMN_HOST_ID = "host_id";
    private static final String COLUMN_HOST_NAME = "host_name";
    private static final String COLUMN_HOST_AVATAR_URL = "host_avatar_url";
    private static final String COLUMN_HOST_DESCRIPTION = "host_description";

    /**
     * Primary key of the videos cache across all hosts, so a given video id can sit under only one
     * cached host at a time.
     */
    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_VIDEO_TITLE = "video_title";
    private static final String COLUMN_VIDEO_PLAY_URL = "video_play_url";
    private static final String COLUMN_VIDEO_COVER_URL = "video_cover_url";
    private static final String COLUMN_VIDEO_DURATION = "video_duration";
    /**
     * Holds the id of the host a video was filed under in cacheHosts; getVideosForHost filters on
     * it to rebuild each host's list.
     */
    private static final String COLUMN_VIDEO_HOST_ID = "video_host_id";

    // User columns
    private static final String COLUMN_USER_ID = "user_id";
    /**
     * Declared UNIQUE in onCreate, so the replace in insertOrUpdateUser removes any other row that
     * already holds the same phone.
     */
    private static final String COLUMN_USER_PHONE = "user_phone";
    private static final String COLUMN_USER_TOKEN = "user_token";
    private static final String COLUMN_USER_REFRESH_TOKEN = "user_refresh_token";
    private static final String COLUMN_USER_NICK_NAME = "user_nick_name";
    private static final String COLUMN_USER_AVATAR_URL = "user_avatar_url";
    private static final String COLUMN_USER_FOLLOWERS_COUNT = "user_followers_count";
    private static final String COLUMN_USER_TOTAL_LISTEN_DURATION = "user_total_listen_duration";
    private static final String COLUMN_USER_ACTIVITY_SCORE = "user_activity_score";
    private static final String COLUMN_USER_INTERACTION_COUNT = "user_interaction_count";
    private static final String COLUMN_USER_BADGE_COUNT = "user_badge_count";

    // User asset columns
    private static final String COLUMN_USER_DIAMONDS = "user_diamonds";
    private static final String COLUMN_USER_STAMPS = "user_stamps";
    private static final String COLUMN_USER_POINTS = "user_points";
    private static final String COLUMN_USER_LETTER_SEND_COUNT = "user_letter_send_count";

    // Watch History columns
    private static final String COLUMN_WATCH_HISTORY_ID = "watch_history_id";
    private static final String COLUMN_WATCH_HISTORY_USER_ID = "watch_history_user_id";
    private static final String COLUMN_WATCH_HISTORY_VIDEO_ID = "watch_history_video_id";
    private static final String COLUMN_WATCH_HISTORY_WATCH_TIME = "watch_history_watch_time";
    private static final String COLUMN_WATCH_HISTORY_VIDEO_TITLE = "watch_history_video_title";
    private static final String COLUMN_WATCH_HISTORY_VIDEO_COVER_URL = "watch_history_video_cover_url";
    private static final String COLUMN_WATCH_HISTORY_VIDEO_PLAY_URL = "watch_history_video_play_url";
    private static final String COLUMN_WATCH_HISTORY_VIDEO_DURATION = "watch_history_video_duration";
    private static final String COLUMN_WATCH_HISTORY_VIDEO_CREATE_TIME = "watch_history_video_create_time";

    // Video Progress columns
    private static final String COLUMN_PROGRESS_VIDEO_ID = "progress_video_id";
    private static final String COLUMN_PROGRESS_USER_ID = "progress_user_id";
    private static final String COLUMN_PROGRESS_POSITION = "progress_position";
    private static final String COLUMN_PROGRESS_LAST_UPDATED = "progress_last_updated";

    // Completed Videos columns
    private static final String COLUMN_COMPLETED_VIDEO_ID = "completed_video_id";
    private static final String COLUMN_COMPLETED_USER_ID = "completed_user_id";
    private static final String COLUMN_COMPLETED_VIDEO_ID_REF = "completed_video_id_ref";
    private static final String COLUMN_COMPLETED_HOST_ID = "completed_host_id";
    private static final String COLUMN_COMPLETED_COMPLETION_TIME = "completed_completion_time";
    private static final String COLUMN_COMPLETED_VIDEO_TITLE = "completed_video_title";
    private static final String COLUMN_COMPLETED_VIDEO_COVER_URL = "completed_video_cover_url";
    private static final String COLUMN_COMPLETED_VIDEO_PLAY_URL = "completed_video_play_url";
    private static final String COLUMN_COMPLETED_VIDEO_DURATION = "completed_video_duration";
    private static final String COLUMN_COMPLETED_VIDEO_CREATE_TIME = "completed_video_create_time";

    /**
     * Synchronized so two threads calling at once cannot each build a helper; the first call
     * creates the instance and later calls return it whatever context they pass. The application
     * context is stored instead of the caller's, so the singleton does not keep an Activity or
     * other short-lived context alive.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory selects the default cursor; the file itself is opened only on the
        // first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when zoocast.db does not exist yet and builds all six tables at the current
     * layout, so a fresh install never passes through onUpgrade. The hosts and videos tables form
     * the replaceable cache, users holds the profile with counters defaulting to 0, and the last
     * three tables hold per-user records keyed by user id.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create hosts table
        String CREATE_HOSTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HOSTS + " ("
                + COLUMN_HOST_ID + " TEXT PRIMARY KEY, "
                + COLUMN_HOST_NAME + " TEXT, "
                + COLUMN_HOST_AVATAR_URL + " TEXT, "
                + COLUMN_HOST_DESCRIPTION + " TEXT)";
        db.execSQL(CREATE_HOSTS_TABLE);

        // Create videos table
        String CREATE_VIDEOS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_VIDEOS + " ("
                + COLUMN_VIDEO_ID + " TEXT PRIMARY KEY, "
                + COLUMN_VIDEO_TITLE + " TEXT, "
                + COLUMN_VIDEO_PLAY_URL + " TEXT, "
                + COLUMN_VIDEO_COVER_URL + " TEXT, "
                + COLUMN_VIDEO_DURATION + " INTEGER, "
                + COLUMN_VIDEO_HOST_ID + " TEXT, "
                + "FOREIGN KEY(" + COLUMN_VIDEO_HOST_ID + ") REFERENCES " +
                TABLE_HOSTS + "(" + COLUMN_HOST_ID + "))";
        // The foreign key records the link from a video to its host; SQLite checks it only when
        // foreign key enforcement is switched on for the connection, and this class does not
        // switch it on.
        db.execSQL(CREATE_VIDEOS_TABLE);

        // Create users table with columns matching user.getter methods
        String CREATE_USERS_TABLE = "CREATE TABLE " + TABLE_USERS + " ("
                + COLUMN_USER_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_USER_PHONE + " TEXT UNIQUE, "
                + COLUMN_USER_TOKEN + " TEXT, "
                + COLUMN_USER_REFRESH_TOKEN + " TEXT, "
                + COLUMN_USER_NICK_NAME + " TEXT, "
                + COLUMN_USER_AVATAR_URL + " TEXT, "
                + COLUMN_USER_FOLLOWERS_COUNT + " INTEGER DEFAULT 0, "
                + COLUMN_USER_TOTAL_LISTEN_DURATION + " INTEGER DEFAULT 0, "
                + COLUMN_USER_ACTIVITY_SCORE + " INTEGER DEFAULT 0, "
                + COLUMN_USER_INTERACTION_COUNT + " INTEGER DEFAULT 0, "
                + COLUMN_USER_BADGE_COUNT + " INTEGER DEFAULT 0, "
                + COLUMN_USER_DIAMONDS + " INTEGER DEFAULT 0, "
                + COLUMN_USER_STAMPS + " INTEGER DEFAULT 0, "
                + COLUMN_USER_POINTS + " INTEGER DEFAULT 0, "
                + COLUMN_USER_LETTER_SEND_COUNT + " INTEGER DEFAULT 0)";
        // user_id is an INTEGER PRIMARY KEY and so is the rowid itself; a replace carrying an
        // existing id deletes that row and inserts the new one under the same id.
        db.execSQL(CREATE_USERS_TABLE);

        // Create watch_history table
        String CREATE_WATCH_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_WATCH_HISTORY + " ("
                + COLUMN_WATCH_HISTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_WATCH_HISTORY_USER_ID + " INTEGER, "
                + COLUMN_WATCH_HISTORY_VIDEO_ID + " TEXT, "
                + COLUMN_WATCH_HISTORY_WATCH_TIME + " INTEGER, "
                + COLUMN_WATCH_HISTORY_VIDEO_TITLE + " TEXT, "
                + COLUMN_WATCH_HISTORY_VIDEO_COVER_URL + " TEXT, "
                + COLUMN_WATCH_HISTORY_VIDEO_PLAY_URL + " TEXT, "
                + COLUMN_WATCH_HISTORY_VIDEO_DURATION + " INTEGER, "
                + COLUMN_WATCH_HISTORY_VIDEO_CREATE_TIME + " TEXT)";
        // Only the row id is unique, so one user can have the same video listed many times;
        // saveWatchHistories keeps the set in step with its input by deleting the user's rows
        // before reinserting.
        db.execSQL(CREATE_WATCH_HISTORY_TABLE);

        // Create video_progress table
        String CREATE_VIDEO_PROGRESS_TABLE = "CREATE TABLE " + TABLE_VIDEO_PROGRESS + " ("
                + COLUMN_PROGRESS_VIDEO_ID + " TEXT, "
                + COLUMN_PROGRESS_USER_ID + " INTEGER, "
                + COLUMN_PROGRESS_POSITION + " INTEGER DEFAULT 0, "
                + COLUMN_PROGRESS_LAST_UPDATED + " INTEGER, "
                + "PRIMARY KEY (" + COLUMN_PROGRESS_VIDEO_ID + ", " + COLUMN_PROGRESS_USER_ID + "))";
        // The composite primary key is what turns db.replace in saveVideoProgress into an upsert
        // per user and video pair.
        db.execSQL(CREATE_VIDEO_PROGRESS_TABLE);

        // Create completed_videos table
        String CREATE_COMPLETED_VIDEOS_TABLE = "CREATE TABLE " + TABLE_COMPLETED_VIDEOS + " ("
                + COLUMN_COMPLETED_VIDEO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_COMPLETED_USER_ID + " INTEGER, "
                + COLUMN_COMPLETED_VIDEO_ID_REF + " TEXT, "
                + COLUMN_COMPLETED_HOST_ID + " TEXT, "
                + COLUMN_COMPLETED_COMPLETION_TIME + " INTEGER, "
                + COLUMN_COMPLETED_VIDEO_TITLE + " TEXT, "
                + COLUMN_COMPLETED_VIDEO_COVER_URL + " TEXT, "
                + COLUMN_COMPLETED_VIDEO_PLAY_URL + " TEXT, "
                + COLUMN_COMPLETED_VIDEO_DURATION + " INTEGER, "
                + COLUMN_COMPLETED_VIDEO_CREATE_TIME + " TEXT)";
        // completed_user_id and completed_video_id_ref carry no constraint, so each repeated
        // completion of one video adds another row.
        db.execSQL(CREATE_COMPLETED_VIDEOS_TABLE);
        
        Log.d(TAG, "Database tables created");
    }

    /**
     * Brings an older schema forward step by step: each block tests oldVersion on its own, so an
     * install at version 4 runs all four blocks in order and one at version 8 runs only the last
     * two. Each block catches its own exception, so a failing step is logged and the later steps
     * still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        
        // Versions before 5 had no watch_history table; if the table is already there, CREATE
        // TABLE throws and the catch only logs the message.
        if (oldVersion < 5) {
            // Create watch_history table
            try {
                String CREATE_WATCH_HISTORY_TABLE = "CREATE TABLE " + TABLE_WATCH_HISTORY + " ("
                        + COLUMN_WATCH_HISTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_WATCH_HISTORY_USER_ID + " INTEGER, "
                        + COLUMN_WATCH_HISTORY_VIDEO_ID + " TEXT, "
                        + COLUMN_WATCH_HISTORY_WATCH_TIME + " INTEGER, "
                        + COLUMN_WATCH_HISTORY_VIDEO_TITLE + " TEXT, "
                        + COLUMN_WATCH_HISTORY_VIDEO_COVER_URL + " TEXT, "
                        + COLUMN_WATCH_HISTORY_VIDEO_PLAY_URL + " TEXT, "
                        + COLUMN_WATCH_HISTORY_VIDEO_DURATION + " INTEGER, "
                        + COLUMN_WATCH_HISTORY_VIDEO_CREATE_TIME + " TEXT)";
                db.execSQL(CREATE_WATCH_HISTORY_TABLE);
                Log.d(TAG, "Created watch_history table in upgrade");
            } catch (Exception e) {
                Log.e(TAG, "Failed to create watch_history table: " + e.getMessage());
            }
        }
        
        // Adds the four asset counters with DEFAULT 0, so existing user rows read back 0 for each
        // and getCurrentUser then falls back to default assets. Each ALTER runs on its own, so if
        // one fails, for example because its column already exists, the earlier ones stay added
        // and control jumps to the catch.
        if (oldVersion < 7) {
            // Update users table with new columns
            try {
                // Add new columns to users table
                db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + COLUMN_USER_DIAMONDS + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + COLUMN_USER_STAMPS + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + COLUMN_USER_POINTS + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + COLUMN_USER_LETTER_SEND_COUNT + " INTEGER DEFAULT 0");
                Log.d(TAG, "Added user asset columns to users table in upgrade");
            } catch (Exception e) {
                // The recovery below drops users, which discards the saved profile and tokens, and
                // then runs onCreate to rebuild users with the full column set.
                Log.e(TAG, "Failed to add user asset columns: " + e.getMessage());
                // If alter table fails, recreate table
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
                onCreate(db);
            }
        }
        
        // Adds the table behind saveVideoProgress and getVideoProgress for installs older than
        // version 9.
        if (oldVersion < 9) {
            // Create video_progress table
            try {
                String CREATE_VIDEO_PROGRESS_TABLE = "CREATE TABLE " + TABLE_VIDEO_PROGRESS + " ("
                        + COLUMN_PROGRESS_VIDEO_ID + " TEXT, "
                        + COLUMN_PROGRESS_USER_ID + " INTEGER, "
                        + COLUMN_PROGRESS_POSITION + " INTEGER DEFAULT 0, "
                        + COLUMN_PROGRESS_LAST_UPDATED + " INTEGER, "
                        + "PRIMARY KEY (" + COLUMN_PROGRESS_VIDEO_ID + ", " + COLUMN_PROGRESS_USER_ID + "))";
                db.execSQL(CREATE_VIDEO_PROGRESS_TABLE);
                Log.d(TAG, "Created video_progress table in upgrade");
            } catch (Exception e) {
                Log.e(TAG, "Failed to create video_progress table: " + e.getMessage());
            }
        }
        
        // Adds the completion log used by addCompletedVideo and isVideoCompleted for installs
        // older than version 10.
        if (oldVersion < 10) {
            // Create completed_videos table
            try {
                String CREATE_COMPLETED_VIDEOS_TABLE = "CREATE TABLE " + TABLE_COMPLETED_VIDEOS + " ("
                        + COLUMN_COMPLETED_VIDEO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_COMPLETED_USER_ID + " INTEGER, "
                        + COLUMN_COMPLETED_VIDEO_ID_REF + " TEXT, "
                        + COLUMN_COMPLETED_HOST_ID + " TEXT, "
                        + COLUMN_COMPLETED_COMPLETION_TIME + " INTEGER, "
                        + COLUMN_COMPLETED_VIDEO_TITLE + " TEXT, "
                        + COLUMN_COMPLETED_VIDEO_COVER_URL + " TEXT, "
                        + COLUMN_COMPLETED_VIDEO_PLAY_URL + " TEXT, "
                        + COLUMN_COMPLETED_VIDEO_DURATION + " INTEGER, "
                        + COLUMN_COMPLETED_VIDEO_CREATE_TIME + " TEXT)";
                db.execSQL(CREATE_COMPLETED_VIDEOS_TABLE);
                Log.d(TAG, "Created completed_videos table in upgrade");
            } catch (Exception e) {
                Log.e(TAG, "Failed to create completed_videos table in upgrade: " + e.getMessage());
            }
        }
    }

    // Cache all hosts and their videos
    public void cacheHosts(List<Host> hosts) {
        // Replaces the whole host and video cache with the given list. Both deletes and all
        // inserts share one transaction, and setTransactionSuccessful is reached only after the
        // loop ends, so any exception, including a null list, makes endTransaction roll back and
        // the old cache survives.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Begun before the deletes so that emptied tables are never committed without the new
            // rows.
            db.beginTransaction();

            // Clear existing data
            db.delete(TABLE_HOSTS, null, null);
            // Emptying videos as well as hosts removes videos of hosts that are no longer in the
            // new list, so none are left behind without a host row.
            db.delete(TABLE_VIDEOS, null, null);

            // db.insert signals a failed row by returning -1 rather than throwing, so a host whose
            // id repeats an earlier one is skipped, the first row with that id is kept, and the
            // loop goes on.
            for (Host host : hosts) {
                // Insert host
                ContentValues hostValues = new ContentValues();
                hostValues.put(COLUMN_HOST_ID, host.getId());
                hostValues.put(COLUMN_HOST_NAME, host.getName());
                hostValues.put(COLUMN_HOST_AVATAR_URL, host.getAvatarUrl());
                hostValues.put(COLUMN_HOST_DESCRIPTION, host.getDescription());
                db.insert(TABLE_HOSTS, null, hostValues);

                // Insert videos for this host
                if (host.getVideos() != null) {
                    // Reached only for a non-null video list; a host with null videos is stored on
                    // its own and getCachedHosts later gives it an empty list.
                    for (Video video : host.getVideos()) {
                        ContentValues videoValues = new ContentValues();
                        videoValues.put(COLUMN_VIDEO_ID, video.getId());
                        videoValues.put(COLUMN_VIDEO_TITLE, video.getTitle());
                        videoValues.put(COLUMN_VIDEO_PLAY_URL, video.getVideoUrl());
                        videoValues.put(COLUMN_VIDEO_COVER_URL, video.getCoverImageUrl());
                        videoValues.put(COLUMN_VIDEO_DURATION, video.getDuration());
                        // The host id comes from the enclosing host rather than the video, so each
                        // video is filed under the host whose list it was in. A video id already
                        // inserted under another host is rejected by the primary key and stays
                        // with the first host.
                        videoValues.put(COLUMN_VIDEO_HOST_ID, host.getId());
                        db.insert(TABLE_VIDEOS, null, videoValues);
                    }
                }
            }

            db.setTransactionSuccessful();
            // hosts.size() is the length of the input list and also counts any host whose insert
            // was rejected.
            Log.d(TAG, "Cached " + hosts.size() + " hosts and their videos");
        } catch (Exception e) {
            Log.e(TAG, "Error caching hosts: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                // endTransaction commits only if setTransactionSuccessful ran and rolls back
                // otherwise; closing afterwards releases the connection opened for this call.
                db.endTransaction();
                db.close();
            }
        }
    }

    // Get cached hosts with their videos
    public List<Host> getCachedHosts() {
        // Rebuilds the host list from the cache with one query over hosts and then one query per
        // host row through getVideosForHost, so ten hosts cost eleven queries. With no ORDER BY,
        // hosts come back in whatever order SQLite scans the table.
        List<Host> hosts = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + TABLE_HOSTS, null);

            while (cursor.moveToNext()) {
                String hostId = cursor.getString(cursor.getColumnIndex(COLUMN_HOST_ID));
                String hostName = cursor.getString(cursor.getColumnIndex(COLUMN_HOST_NAME));
                String hostAvatarUrl = cursor.getString(cursor.getColumnIndex(COLUMN_HOST_AVATAR_URL));
                String hostDescription = cursor.getString(cursor.getColumnIndex(COLUMN_HOST_DESCRIPTION));

                // The videos are read first because the Host constructor takes the finished list.
                List<Video> videos = getVideosForHost(hostId);
                Host host = new Host(hostId, hostName, hostAvatarUrl, hostDescription, videos);
                hosts.add(host);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting cached hosts: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // If an error stops the loop partway, the hosts built so far are returned rather than an
        // empty list.
        return hosts;
    }

    // Get videos for a specific host
    private List<Video> getVideosForHost(String hostId) {
        // Reads the cached videos whose video_host_id equals hostId, binding the id as a query
        // argument rather than pasting it into the SQL. A host with no stored videos, or a failed
        // query, gives an empty list.
        List<Video> videos = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + TABLE_VIDEOS + " WHERE " + COLUMN_VIDEO_HOST_ID + " = ?",
                    new String[]{hostId});

            while (cursor.moveToNext()) {
                String videoId = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_ID));
                String videoTitle = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_TITLE));
                String videoPlayUrl = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_PLAY_URL));
                String videoCoverUrl = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_COVER_URL));
                long videoDuration = cursor.getLong(cursor.getColumnIndex(COLUMN_VIDEO_DURATION));

                // hostId fills the video's host field, the cover URL goes in the sixth position,
                // and the last argument is null because no cached column holds that value.
                Video video = new Video(videoId, videoTitle, videoPlayUrl, videoDuration, hostId, videoCoverUrl, null);
                videos.add(video);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting videos for host " + hostId + ": " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return videos;
    }

    // Check if we have cached data
    public boolean hasCachedData() {
        // Reports whether hosts has at least one row; video rows are not counted, so a cache of
        // hosts without videos still counts as present, and an error or missing result row falls
        // through to false.
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_HOSTS, null);

            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                // Returning inside try still runs the finally block, so the cursor and database
                // are closed on this path too.
                return count > 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking cached data: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return false;
    }

    // Clear all cached data
    public void clearCache() {
        // Empties both cache tables, videos first and then hosts. The two deletes are separate
        // statements without a transaction, so if the second fails the videos are already gone
        // while the hosts remain.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete(TABLE_VIDEOS, null, null);
            db.delete(TABLE_HOSTS, null, null);
            Log.d(TAG, "Cache cleared");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Insert or update user in database
    public void insertOrUpdateUser(User user) {
        // Writes the whole user record with INSERT OR REPLACE, then reads the row back and copies
        // the stored id, phone and tokens onto the caller's object. A null user throws at the
        // first log call and is only logged by the catch.
        SQLiteDatabase db = null;
        try {
            Log.d(TAG, "Inserting or updating user in database: userId=" + user.getUserId() + ", phone=" + user.getPhone());
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID, user.getUserId());
            values.put(COLUMN_USER_PHONE, user.getPhone());
            values.put(COLUMN_USER_TOKEN, user.getToken());
            values.put(COLUMN_USER_REFRESH_TOKEN, user.getRefreshToken());
            values.put(COLUMN_USER_NICK_NAME, user.getNickName());
            values.put(COLUMN_USER_AVATAR_URL, user.getAvatarUrl());
            values.put(COLUMN_USER_FOLLOWERS_COUNT, user.getFollowersCount());
            values.put(COLUMN_USER_TOTAL_LISTEN_DURATION, user.getTotalListenDuration());
            values.put(COLUMN_USER_ACTIVITY_SCORE, user.getActivityScore());
            values.put(COLUMN_USER_INTERACTION_COUNT, user.getInteractionCount());
            // In the asset block below, a null assets object writes 0 for diamonds, stamps and
            // points, so a save without assets overwrites any stored counts; the letter send count
            // is taken from the user itself in both branches.
            values.put(COLUMN_USER_BADGE_COUNT, user.getBadgeCount());

            // Add asset fields
            if (user.getAssets() != null) {
                values.put(COLUMN_USER_DIAMONDS, user.getAssets().getDiamonds());
                values.put(COLUMN_USER_STAMPS, user.getAssets().getStamps());
                values.put(COLUMN_USER_POINTS, user.getAssets().getPoints());
                values.put(COLUMN_USER_LETTER_SEND_COUNT, user.getLetterSendCount());
            } else {
                // Set default values if assets is null
                values.put(COLUMN_USER_DIAMONDS, 0);
                values.put(COLUMN_USER_STAMPS, 0);
                values.put(COLUMN_USER_POINTS, 0);
                values.put(COLUMN_USER_LETTER_SEND_COUNT, user.getLetterSendCount());
            }

            Log.d(TAG, "Database values prepared: userId=" + values.get(DatabaseHelper.COLUMN_USER_ID) +
                    ", phone=" + values.get(DatabaseHelper.COLUMN_USER_PHONE) +
                    ", token=" + (values.get(DatabaseHelper.COLUMN_USER_TOKEN) != null ? "exists" : "null"));

            // Check current user count before replacing
            Cursor countCursor = db.query(TABLE_USERS, null, null, null, null, null, null);
            // Counts every row in users before the write; the success log prints this total
            // whether or not the replace touches any of those rows.
            int userCount = countCursor.getCount();
            countCursor.close();

            // Complete replace for all user info (always replace, ensure user info is simultaneously updated)
            long result = db.replace(TABLE_USERS, null, values);

            // replace returns the new rowid, or -1 when the write fails. Because user_id is the
            // primary key and user_phone is UNIQUE, the replace deletes every row clashing on
            // either column before inserting, so saving id 2 with a phone already held by id 1
            // leaves only the id 2 row.
            if (result != -1) {
                Log.d(TAG, "User saved to database successfully with row ID: " + result + ", userId: " + user.getUserId() + " (replaced " + userCount + " existing records)");

                // Verify if user exists in database
                Cursor cursor = db.query(TABLE_USERS, null,
                        DatabaseHelper.COLUMN_USER_ID + " = ?",
                        new String[]{String.valueOf(user.getUserId())},
                        null, null, null);
                // Looks up the row by the id just written; the id is bound as its decimal string,
                // and the column's INTEGER affinity turns it back into a number for the
                // comparison.
                if (cursor.getCount() > 0) {
                    Log.d(TAG, "Verification: User data found in database after save");
                    // Read saved data and fill user object, ensuring user object data is synchronized with database data
                    if (cursor.moveToFirst()) {
                        // Only the id, phone and both tokens are copied onto the caller's user
                        // below; the other fields read here stay on this temporary object.
                        User userFromDb = new User();
                        userFromDb.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_ID)));
                        userFromDb.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_PHONE)));
                        userFromDb.setToken(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_TOKEN)));
                        userFromDb.setRefreshToken(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_REFRESH_TOKEN)));
                        userFromDb.setNickName(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_NICK_NAME)));
                        userFromDb.setAvatarUrl(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_AVATAR_URL)));
                        userFromDb.setFollowersCount(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_FOLLOWERS_COUNT)));
                        userFromDb.setTotalListenDuration(cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_TOTAL_LISTEN_DURATION)));
                        userFromDb.setActivityScore(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_ACTIVITY_SCORE)));
                        userFromDb.setInteractionCount(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_INTERACTION_COUNT)));
                        userFromDb.setBadgeCount(cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_USER_BADGE_COUNT)));
                        
                        // Ensure user object data is synchronized with database data
                        user.setUserId(userFromDb.getUserId());
                        user.setPhone(userFromDb.getPhone());
                        user.setToken(userFromDb.getToken());
                        user.setRefreshToken(userFromDb.getRefreshToken());
                        Log.d(TAG, "Synchronized user object with database data: userId=" + userFromDb.getUserId() + ", phone=" + userFromDb.getPhone());
                    }
                } else {
                    Log.e(TAG, "Verification: User data NOT found in database after save");
                }
                cursor.close();
            } else {
                Log.e(TAG, "Failed to save user to database: " + user.getUserId());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving user to database: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Get current user
    public User getCurrentUser() {
        // Loads the stored user, or returns null when users is empty or any read fails. LIMIT 1
        // takes whichever row SQLite returns first, so if several rows exist the rest are ignored.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        User user = null;

        try {
            Log.d(TAG, "Getting current user from database...");
            db = this.getReadableDatabase();

            // Simple query: read first record (only one user in database)
            cursor = db.rawQuery("SELECT * FROM " + TABLE_USERS + " LIMIT 1", null);
            Log.d(TAG, "Found " + cursor.getCount() + " user records in database");

            if (cursor.moveToFirst()) {
                user = new User();
                // getColumnIndexOrThrow makes a missing core column throw, which the catch turns
                // into a null result; the asset columns below use getColumnIndex so that their
                // absence is tolerated.
                user.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_USER_ID)));
                user.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_PHONE)));
                user.setToken(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_TOKEN)));
                user.setRefreshToken(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_REFRESH_TOKEN)));
                user.setNickName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_NICK_NAME)));
                user.setAvatarUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_AVATAR_URL)));
                user.setFollowersCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_FOLLOWERS_COUNT)));
                user.setTotalListenDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_USER_TOTAL_LISTEN_DURATION)));
                user.setActivityScore(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_ACTIVITY_SCORE)));
                user.setInteractionCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_INTERACTION_COUNT)));
                user.setBadgeCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_BADGE_COUNT)));

                // Read asset data (may not exist in old data)
                int diamondsIndex = cursor.getColumnIndex(COLUMN_USER_DIAMONDS);
                int stampsIndex = cursor.getColumnIndex(COLUMN_USER_STAMPS);
                int pointsIndex = cursor.getColumnIndex(COLUMN_USER_POINTS);
                int letterSendCountIndex = cursor.getColumnIndex(COLUMN_USER_LETTER_SEND_COUNT);

                // getColumnIndex returns -1 for a column the row lacks, and that counter then
                // becomes 0.
                int diamonds = (diamondsIndex != -1) ? cursor.getInt(diamondsIndex) : 0;
                int stamps = (stampsIndex != -1) ? cursor.getInt(stampsIndex) : 0;
                int points = (pointsIndex != -1) ? cursor.getInt(pointsIndex) : 0;
                int letterSendCount = (letterSendCountIndex != -1) ? cursor.getInt(letterSendCountIndex) : 0;

                // If asset fields don't exist or values are all 0, use default values (provide defaults for old data)
                if (diamondsIndex == -1 || stampsIndex == -1 || pointsIndex == -1 || (diamonds == 0 && stamps == 0 && points == 0)) {
                    Log.d(TAG, "Asset fields missing or all zero, using default values");
                    // Example: stored diamonds 0, stamps 0 and points 0 take this branch, and the
                    // no-argument UserAssets constructor supplies the values; diamonds 0, stamps 3
                    // and points 0 take the else branch and keep 0, 3 and 0. A row that truly
                    // holds three zeros is treated the same as one missing the columns.
                    User.UserAssets defaultAssets = new User.UserAssets();
                    user.setAssets(defaultAssets);
                } else {
                    User.UserAssets assets = new User.UserAssets(diamonds, stamps, points);
                    user.setAssets(assets);
                }
                // Set from the row in both branches, and 0 when its column is missing.
                user.setLetterSendCount(letterSendCount);

                // getAssets is non-null here because both branches above set it, so the log line
                // can read the counters.
                User.UserAssets assets = user.getAssets();
                Log.d(TAG, "Current user loaded from database: " +
                        user.getUserId() + ", phone: " + user.getPhone() +
                        ", token: " + (user.getToken() != null ? "exists" : "null") +
                        ", diamonds: " + assets.getDiamonds() +
                        ", stamps: " + assets.getStamps() +
                        ", points: " + assets.getPoints());
            } else {
                Log.d(TAG, "No user records found in database");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting current user: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return user;
    }

    // Delete user
    public void deleteUser() {
        // Removes every row in users, not just one id, which is what makes getCurrentUser return
        // null afterwards; watch history, progress and completion rows stay in place.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int deletedRows = db.delete(TABLE_USERS, null, null);
            Log.d(TAG, "Deleted " + deletedRows + " user records");
        } catch (Exception e) {
            Log.e(TAG, "Error deleting user: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Watch History methods
    public void saveWatchHistories(long userId, List<WatchHistory> watchHistories) {
        // Replaces one user's watch history with the given list inside a transaction: that user's
        // rows are deleted, each entry is inserted, and only a full pass commits. A null list
        // throws in the loop and rolls back the delete, so the old history survives; other users'
        // rows are never touched.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();

            // Clear existing watch history for this user
            db.delete(TABLE_WATCH_HISTORY, COLUMN_WATCH_HISTORY_USER_ID + " = ?",
                    new String[]{String.valueOf(userId)});

            // Insert new watch history records
            for (WatchHistory history : watchHistories) {
                ContentValues values = new ContentValues();
                // Don't set COLUMN_WATCH_HISTORY_ID as it's AUTOINCREMENT
                values.put(COLUMN_WATCH_HISTORY_USER_ID, userId);
                values.put(COLUMN_WATCH_HISTORY_VIDEO_ID, history.getVideoId());
                values.put(COLUMN_WATCH_HISTORY_WATCH_TIME, history.getWatchTime());
                values.put(COLUMN_WATCH_HISTORY_VIDEO_TITLE, history.getVideoTitle());
                values.put(COLUMN_WATCH_HISTORY_VIDEO_COVER_URL, history.getVideoCoverUrl());
                values.put(COLUMN_WATCH_HISTORY_VIDEO_PLAY_URL, history.getVideoPlayUrl());
                values.put(COLUMN_WATCH_HISTORY_VIDEO_DURATION, history.getVideoDuration());
                values.put(COLUMN_WATCH_HISTORY_VIDEO_CREATE_TIME, history.getVideoCreateTime());

                long insertedId = db.insert(TABLE_WATCH_HISTORY, null, values);
                // A failed insert returns -1 and is neither logged nor counted; the transaction
                // still commits, so the stored history can hold fewer rows than the list while the
                // final log prints the list's size.
                if (insertedId != -1) {
                    Log.d(TAG, "WatchHistory saved with ID: " + insertedId + " for video: " + history.getVideoId());
                }
            }

            db.setTransactionSuccessful();
            Log.d(TAG, "Saved " + watchHistories.size() + " watch histories for user: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Error saving watch histories: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns the user's watch history newest first by watch time; rows with equal watch times
     * come back in no fixed order. Integer ids are read through getString, so row id 42 becomes
     * "42", and an empty list means either no rows or a failed query.
     */
    public List<WatchHistory> getWatchHistoriesForUser(long userId) {
        List<WatchHistory> watchHistories = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + TABLE_WATCH_HISTORY +
                    " WHERE " + COLUMN_WATCH_HISTORY_USER_ID + " = ? ORDER BY " +
                    COLUMN_WATCH_HISTORY_WATCH_TIME + " DESC", new String[]{String.valueOf(userId)});

            while (cursor.moveToNext()) {
                WatchHistory history = new WatchHistory();
                
                // Use getColumnIndexOrThrow for better error handling
                history.setId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_ID)));
                history.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_USER_ID)));
                history.setVideoId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_VIDEO_ID)));
                history.setWatchTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_WATCH_TIME)));
                history.setVideoTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_VIDEO_TITLE)));
                history.setVideoCoverUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_VIDEO_COVER_URL)));
                history.setVideoPlayUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_VIDEO_PLAY_URL)));
                history.setVideoDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_VIDEO_DURATION)));
                history.setVideoCreateTime(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WATCH_HISTORY_VIDEO_CREATE_TIME)));
                
                watchHistories.add(history);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting watch histories for user " + userId + ": " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return watchHistories;
    }

    /**
     * Deletes only this user's watch history rows; the logged count is how many matched, 0 when
     * the user had none.
     */
    public void clearWatchHistoriesForUser(long userId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int deletedRows = db.delete(TABLE_WATCH_HISTORY, COLUMN_WATCH_HISTORY_USER_ID + " = ?",
                    new String[]{String.valueOf(userId)});
            Log.d(TAG, "Cleared " + deletedRows + " watch histories for user: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing watch histories for user " + userId + ": " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Video Progress methods
    public void saveVideoProgress(long userId, String videoId, long position) {
        // Stores the playback position for one user and video, stamped with the current time in
        // milliseconds. Since the pair is the primary key, replace acts as an upsert: saving user
        // 7 and video "v1" at 1000 and then at 2500 leaves one row holding 2500 with the later
        // timestamp.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_PROGRESS_VIDEO_ID, videoId);
            values.put(COLUMN_PROGRESS_USER_ID, userId);
            values.put(COLUMN_PROGRESS_POSITION, position);
            values.put(COLUMN_PROGRESS_LAST_UPDATED, System.currentTimeMillis());

            // Use INSERT OR REPLACE to handle insert/update with single statement
            long result = db.replace(TABLE_VIDEO_PROGRESS, null, values);
            if (result != -1) {
                Log.d(TAG, "Video progress saved: userId=" + userId + ", videoId=" + videoId + ", position=" + position + "ms");
            } else {
                Log.e(TAG, "Failed to save video progress: userId=" + userId + ", videoId=" + videoId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving video progress: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the saved position for the pair, or 0 when none is stored or the query fails, so a
     * caller cannot tell a saved 0 from no record. Only the position column is selected, which is
     * why it is read at index 0.
     */
    public long getVideoProgress(long userId, String videoId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        long position = 0;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT " + COLUMN_PROGRESS_POSITION + " FROM " + TABLE_VIDEO_PROGRESS +
                    " WHERE " + COLUMN_PROGRESS_USER_ID + " = ? AND " + COLUMN_PROGRESS_VIDEO_ID + " = ?",
                    new String[]{String.valueOf(userId), videoId});

            if (cursor.moveToFirst()) {
                position = cursor.getLong(0);
                Log.d(TAG, "Video progress loaded: userId=" + userId + ", videoId=" + videoId + ", position=" + position + "ms");
            } else {
                Log.d(TAG, "No video progress found: userId=" + userId + ", videoId=" + videoId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting video progress: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return position;
    }

    /**
     * Removes the single progress row for this user and video if it exists; a count of 0 only
     * changes the log message, and the user's other videos keep their positions.
     */
    public void deleteVideoProgress(long userId, String videoId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int deleted = db.delete(TABLE_VIDEO_PROGRESS, COLUMN_PROGRESS_USER_ID + " = ? AND " + COLUMN_PROGRESS_VIDEO_ID + " = ?",
                    new String[]{String.valueOf(userId), videoId});
            if (deleted > 0) {
                Log.d(TAG, "Video progress deleted: userId=" + userId + ", videoId=" + videoId);
            } else {
                Log.d(TAG, "No video progress to delete: userId=" + userId + ", videoId=" + videoId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting video progress: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes every saved position for the user across all videos, leaving other users' progress
     * rows in place.
     */
    public void clearVideoProgressForUser(long userId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int deleted = db.delete(TABLE_VIDEO_PROGRESS, COLUMN_PROGRESS_USER_ID + " = ?", new String[]{String.valueOf(userId)});
            Log.d(TAG, "Cleared " + deleted + " video progress records for user: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing video progress for user " + userId + ": " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Completed Videos methods
    public void addCompletedVideo(CompletedVideo completedVideo) {
        // Appends one completion record with a plain insert, so completing the same video twice
        // stores two rows; isVideoCompleted still answers true and getCompletedVideos returns
        // both. When insert fails it returns -1, which the log prints as the ID.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_COMPLETED_USER_ID, completedVideo.getUserId());
            values.put(COLUMN_COMPLETED_VIDEO_ID_REF, completedVideo.getVideoId());
            values.put(COLUMN_COMPLETED_HOST_ID, completedVideo.getHostId());
            values.put(COLUMN_COMPLETED_COMPLETION_TIME, completedVideo.getCompletionTime());
            values.put(COLUMN_COMPLETED_VIDEO_TITLE, completedVideo.getVideoTitle());
            values.put(COLUMN_COMPLETED_VIDEO_COVER_URL, completedVideo.getVideoCoverUrl());
            values.put(COLUMN_COMPLETED_VIDEO_PLAY_URL, completedVideo.getVideoPlayUrl());
            values.put(COLUMN_COMPLETED_VIDEO_DURATION, completedVideo.getVideoDuration());
            values.put(COLUMN_COMPLETED_VIDEO_CREATE_TIME, completedVideo.getVideoCreateTime());
            
            long result = db.insert(TABLE_COMPLETED_VIDEOS, null, values);
            Log.d(TAG, "Added completed video record, ID: " + result + ", videoId: " + completedVideo.getVideoId());
        } catch (Exception e) {
            Log.e(TAG, "Error adding completed video: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Counts completion rows for the user and video and answers true for any count above 0, false
     * on error. userId arrives here as a string, unlike the long ids elsewhere; because
     * completed_user_id has INTEGER affinity, SQLite converts a numeric string such as "7" to 7
     * before comparing, so it matches rows saved with a numeric id.
     */
    public boolean isVideoCompleted(String userId, String videoId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean isCompleted = false;

        try {
            db = this.getReadableDatabase();
            String query = "SELECT COUNT(*) FROM " + TABLE_COMPLETED_VIDEOS +
                    " WHERE " + COLUMN_COMPLETED_USER_ID + " = ? AND " + COLUMN_COMPLETED_VIDEO_ID_REF + " = ?";
            cursor = db.rawQuery(query, new String[]{userId, videoId});
            
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                isCompleted = count > 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking if video is completed: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return isCompleted;
    }

    /**
     * Returns the user's completion records with the latest completion first; the long userId is
     * bound as its decimal string and matched through the column's INTEGER affinity. The row id,
     * user id and video id are all read back as strings.
     */
    public List<CompletedVideo> getCompletedVideos(long userId) {
        List<CompletedVideo> completedVideos = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            String query = "SELECT * FROM " + TABLE_COMPLETED_VIDEOS +
                    " WHERE " + COLUMN_COMPLETED_USER_ID + " = ? ORDER BY " +
                    COLUMN_COMPLETED_COMPLETION_TIME + " DESC";
            cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});

            while (cursor.moveToNext()) {
                CompletedVideo completedVideo = new CompletedVideo();
                completedVideo.setId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_VIDEO_ID)));
                completedVideo.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_USER_ID)));
                completedVideo.setVideoId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_VIDEO_ID_REF)));
                completedVideo.setHostId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_HOST_ID)));
                completedVideo.setCompletionTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_COMPLETION_TIME)));
                completedVideo.setVideoTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_VIDEO_TITLE)));
                completedVideo.setVideoCoverUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_VIDEO_COVER_URL)));
                completedVideo.setVideoPlayUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_VIDEO_PLAY_URL)));
                completedVideo.setVideoDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_VIDEO_DURATION)));
                completedVideo.setVideoCreateTime(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMPLETED_VIDEO_CREATE_TIME)));
                
                completedVideos.add(completedVideo);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting completed videos for user " + userId + ": " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return completedVideos;
    }

    /**
     * Removes every completion record for the user, after which isVideoCompleted answers false for
     * all of that user's videos.
     */
    public void clearCompletedVideos(long userId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int deleted = db.delete(TABLE_COMPLETED_VIDEOS, COLUMN_COMPLETED_USER_ID + " = ?", new String[]{String.valueOf(userId)});
            Log.d(TAG, "Cleared " + deleted + " completed video records for user: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing completed videos for user " + userId + ": " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
