/*
 * Saves seek values in vod_seek_list and reads them back, with each call opening and closing the
 * database. Keeping one row per vid depends on call order: check getSeeks first, then call
 * insertSeek only for an empty result and updateSeek otherwise, since insertSeek adds a row even
 * when the vid already has one.
 */
package com.calrenor.tenchistv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class VodSeekDao {

    private DatabaseHelper helper;

    public VodSeekDao(Context context) {
        super();
        helper = new DatabaseHelper(context);
    }

    public int insertSeek(VodSeek seek) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("vid", seek.videoId);
        values.put("type", seek.type);
        values.put("name", seek.name);
        values.put("seek", seek.seek);

        // A -1 from insert marks a failure and is returned unchanged after the cast.
        long rowId = db.insert("vod_seek_list", null, values);
        db.close();
        return (int) rowId;
    }

    /**
     * An empty videoId returns every row. videoId must not be null, because equals is called on it.
     */
    public ArrayList<VodSeek> getSeeks(String videoId) {
        SQLiteDatabase db = this.helper.getReadableDatabase();

        String selectQuery = "SELECT  id,vid,type,name,seek FROM " + "vod_seek_list";
        String[] selectionArgs = null;
        if (!videoId.equals("") ){
            selectQuery = selectQuery + " WHERE vid = ?";
            selectionArgs = new String[]{videoId};
        }

        ArrayList<VodSeek> list = new ArrayList<>();
        // selectionArgs stays null for the unfiltered query, which rawQuery accepts because that
        // SQL has no placeholders.
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            do {

                VodSeek seek = new VodSeek();
                seek.id = c.getString(c.getColumnIndex("id"));
                seek.videoId = c.getString(c.getColumnIndex("vid"));
                seek.type = c.getString(c.getColumnIndex("type"));
                seek.name = c.getString(c.getColumnIndex("name"));
                seek.seek = c.getString(c.getColumnIndex("seek"));
                list.add(seek);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    public void updateSeek(String videoId, String seek){
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put("seek", seek);

        // Every row with this vid gets the new seek, and a vid with no row is left without one.
        db.update("vod_seek_list", data, "vid= ?", new String[]{videoId});
        db.close();
    }
}
