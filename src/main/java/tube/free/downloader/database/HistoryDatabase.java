/*
 * Stores browsing history and bookmarks as title and url rows in one SQLite table, reached through
 * a single lazily made instance. insertItem looks for a row with the same url and flag before
 * inserting. The primary key on (url, bookmark) lets one url exist once as history and once as a
 * bookmark. Reads, deletes and clearing each go straight to the helper's database on every call.
 */
package tube.free.downloader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tube.free.downloader.model.StreamEntry;

public class HistoryDatabase extends SQLiteOpenHelper {

    /**
     * Shared by all callers. getInstance is synchronized so two threads cannot both create it.
     */
    private static HistoryDatabase instance;

    private HistoryDatabase(Context context) {
        // Version 1. Raising it runs onUpgrade, which drops every saved row.
        super(context, "HisBook.db", null, 1);
    }

    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // History and bookmarks share one table, told apart by the bookmark flag
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_hisbook (title TEXT, url TEXT NOT NULL, bookmark INTEGER NOT NULL, PRIMARY KEY (url, bookmark));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tbl_hisbook");
        onCreate(db);
    }

    public ArrayList<StreamEntry> getHistory() {
        // Returns only history rows. Columns 0 and 1 are title and url, in table order.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM tbl_hisbook WHERE bookmark=0", null);
        ArrayList<StreamEntry> list = new ArrayList<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            list.add(new StreamEntry(c.getString(0), c.getString(1), 0));
            c.moveToNext();
        }
        c.close();
        return list;
    }

    public long insertItem(StreamEntry item) {
        boolean isBookmark = item.isBookmark();
        Cursor existing = getReadableDatabase().rawQuery(isBookmark ? "SELECT *  FROM tbl_hisbook WHERE url=? and bookmark='1'" : "SELECT *  FROM tbl_hisbook WHERE url=? and bookmark='0'", new String[]{String.valueOf(item.getUrl())});
        // An existing match returns -1 without inserting. db.insert also returns -1 on failure.
        if (existing.getCount() > 0) {
            existing.close();
            return -1;
        }
        existing.close();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", item.getName());
        values.put("url", item.getUrl());
        if (isBookmark) {
            values.put("bookmark", 1);
        } else {
            values.put("bookmark", 0);
        }
        return db.insert("tbl_hisbook", null, values);
    }

    public boolean deleteItem(StreamEntry item) {
        // The flag is not part of the condition, so the url goes from both history and bookmarks.
        // Returns true if any row was removed.
        return getWritableDatabase().delete("tbl_hisbook", "url=?", new String[]{item.getUrl()}) > 0;
    }

    public int clearHistory() {
        // Removes only rows with bookmark 0 and returns how many were deleted.
        return getWritableDatabase().delete("tbl_hisbook", "bookmark=?", new String[]{"0"});
    }
}
