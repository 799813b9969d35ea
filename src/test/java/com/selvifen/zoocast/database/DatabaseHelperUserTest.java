/*
 * Checks DatabaseHelper's stored user. A user saved with profile fields and assets must read back
 * intact, a second save with the same ID must replace it, and a delete must leave none.
 * Separately, an upgrade from version 6 over a users table that already has one asset column must
 * still end with the letter-count column present.
 */
package com.selvifen.zoocast.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.selvifen.zoocast.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperUserTest {

    @Test
    public void theLoggedInUserIsKeptReadBackAndDeleted() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        User user = new User(42L, "tok", "refresh", "13800000000");
        user.setNickName("小鹿");
        user.setTotalListenDuration(3600);
        // Assets are given as (5, 12, 7), and stamps read back as 12 and points as 7. The second
        // and third arguments are therefore stamps and points.
        user.setAssets(new User.UserAssets(5, 12, 7));
        user.setLetterSendCount(3);
        db.insertOrUpdateUser(user);

        User back = db.getCurrentUser();
        assertEquals(42L, back.getUserId());
        assertEquals("tok", back.getToken());
        assertEquals("13800000000", back.getPhone());
        assertEquals("小鹿", back.getNickName());
        assertEquals(3600, back.getTotalListenDuration());
        assertEquals(12, back.getAssets().getStamps());
        assertEquals(7, back.getAssets().getPoints());
        assertEquals(3, back.getLetterSendCount());

        // Saving the same user again replaces the row; all-zero assets read back as the defaults (30 stamps).
        User again = new User(42L, "t2", "r2", "13800000000");
        again.setAssets(new User.UserAssets(0, 0, 0));
        db.insertOrUpdateUser(again);
        back = db.getCurrentUser();
        assertEquals("t2", back.getToken());
        assertEquals(30, back.getAssets().getStamps());

        db.deleteUser();
        assertNull(db.getCurrentUser());
    }

    @Test
    public void anUpgradeThatCannotAddTheUserAssetColumnsRebuildsTheUsersTable() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // A version 6 database whose users table already has one of the asset columns.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE hosts (host_id TEXT PRIMARY KEY, host_name TEXT)");
        old.execSQL("CREATE TABLE videos (video_id TEXT PRIMARY KEY, video_title TEXT)");
        old.execSQL("CREATE TABLE watch_history (watch_history_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        // user_diamonds already exists, so adding it again cannot succeed; the test expects the
        // helper to rebuild the table instead.
        old.execSQL("CREATE TABLE users (user_id INTEGER PRIMARY KEY, user_phone TEXT UNIQUE, user_diamonds INTEGER DEFAULT 0)");
        // Called directly with old version 6 and new version 11, on the hand-built database
        // instead of the helper's own.
        helper.onUpgrade(old, 6, 11);
        Cursor users = old.rawQuery("SELECT * FROM users", null);
        assertTrue(users.getColumnIndex("user_letter_send_count") >= 0);
        users.close();
        old.close();
    }
}
