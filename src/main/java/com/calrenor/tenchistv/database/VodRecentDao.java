/*
 * Keeps recently watched VodItems in vod_recent_list, one row per item id, with pid used to group
 * them. insertRecent deletes any row carrying the item's id and then inserts fresh values, so
 * re-adding an item replaces its row. getRecent returns up to 100 rows of one pid, and clearRecent
 * empties the table for every pid. Each method opens and closes its own database handle.
 */
package com.calrenor.tenchistv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrenor.tenchistv.model.VodItem;

import java.util.ArrayList;

public class VodRecentDao {

    private DatabaseHelper helper;

    public VodRecentDao(Context context) {
        super();
        helper = new DatabaseHelper(context);
    }

    public int insertRecent(VodItem vod) {
        // The delete and the insert run on separate handles and not in one transaction, so a
        // failed insert leaves the item with no row at all.
        deleteRecent(String.valueOf(vod.getId()));

        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", vod.getId());
        values.put("pid", vod.getPid());
        values.put("title", vod.getTitle());
        values.put("description", vod.getDescription());
        values.put("poster_url", vod.getPosterUrl());
        values.put("length", vod.getLength());
        values.put("actor", vod.getActor());
        values.put("subs", vod.getSubs());
        values.put("stream_url", vod.getStreamUrl());
        values.put("title_url", vod.getSubtitleUrl());
        values.put("director", vod.getDirector());
        values.put("releaseDate", vod.getReleaseDate());
        values.put("rating", vod.getRating());
        values.put("starRating", vod.getStarRating());


        long rowId = db.insert("vod_recent_list", null, values);
        db.close();
        return (int) rowId;
    }

    public ArrayList<VodItem> getRecent(String pid) {
        SQLiteDatabase db = this.helper.getReadableDatabase();

        // Rows are ordered by item id, highest first, and not by when they were added, since no
        // insertion time is stored; LIMIT caps the result at 100.
        String selectQuery = "SELECT * FROM " + "vod_recent_list" + " WHERE pid = ?" + " order by id desc LIMIT 100 ";

        ArrayList<VodItem> list = new ArrayList<>();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(pid)});
        if (c.moveToFirst()) {
            do {

                // Fields that the table has no column for are never set, so each rebuilt item
                // keeps its seek of "0" and its position of 0.
                VodItem vod = new VodItem();
                vod.setId(c.getInt(c.getColumnIndex("id")));
                vod.setPid(c.getInt(c.getColumnIndex("pid")));
                vod.setTitle(c.getString(c.getColumnIndex("title")));
                vod.setDescription(c.getString(c.getColumnIndex("description")));
                vod.setPosterUrl(c.getString(c.getColumnIndex("poster_url")));
                vod.setActor(c.getString(c.getColumnIndex("actor")));
                vod.setSubs(c.getString(c.getColumnIndex("subs")));
                vod.setStreamUrl(c.getString(c.getColumnIndex("stream_url")));
                vod.setSubtitleUrl(c.getString(c.getColumnIndex("title_url")));
                vod.setDirector(c.getString(c.getColumnIndex("director")));
                vod.setReleaseDate(c.getString(c.getColumnIndex("releaseDate")));
                vod.setRating(c.getString(c.getColumnIndex("rating")));
                vod.setStarRating(c.getString(c.getColumnIndex("starRating")));
                list.add(vod);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    public void clearRecent() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        db.execSQL("delete from " + "vod_recent_list");
        db.close();
    }

    public void deleteRecent(String videoId) {
        SQLiteDatabase db = helper.getWritableDatabase();

        // The text argument matches the INTEGER id column because SQLite applies the column's
        // numeric affinity to the compared value, so "17" matches the row stored with id 17.
        db.delete("vod_recent_list", "id= ?", new String[]{videoId});
        db.close();
    }
}
