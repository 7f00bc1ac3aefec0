/*
 * Appends names to history_list, reads back the ten latest with the newest first, and empties the
 * table. Each call opens a database through the DAO's own DatabaseHelper and closes it before
 * returning.
 */
package com.calrenor.tenchistv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class HistoryDao {

    private DatabaseHelper helper;

    public HistoryDao(Context context) {
        super();
        helper = new DatabaseHelper(context);
    }

    /**
     * Repeated names are stored as separate rows; insert reports a failure as -1, which survives
     * the cast to int.
     */
    public int addHistory(String name) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);


        long rowId = db.insert("history_list", null, values);
        db.close();
        return (int) rowId;
    }

    public ArrayList<String> getHistory() {
        SQLiteDatabase db = this.helper.getReadableDatabase();

        String selectQuery = "SELECT  id,name FROM " + "history_list";

        ArrayList<HistoryEntry> list = new ArrayList<>();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {

                HistoryEntry entry = new HistoryEntry();
                entry.id = c.getString(c.getColumnIndex("id"));
                entry.name = c.getString(c.getColumnIndex("name"));
                list.add(entry);

            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // Newest first, at most the last 10 entries
        ArrayList<String> names = new ArrayList<>();
        int start = 0;
        // With 13 rows, start becomes 3, so the loop walks indices 12 down to 3 and returns 10
        // names. With 4 rows, start stays 0 and all 4 come back reversed. An empty table gives an
        // empty list.
        if (list.size() > 10)start = list.size() - 10;
        for (int i = list.size() - 1; i >= start; i--) {
            names.add(list.get(i).name);
        }

        return names;
    }

    public void clearHistory() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        db.execSQL("delete from history_list");
        db.close();
    }
}
