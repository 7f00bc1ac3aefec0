/*
 * One series_seek_list row; videoId maps to the vid column.
 */
package com.calrenor.tenchistv.database;

public class SeriesSeek {
    public String id, videoId, type, name, seek;
}
