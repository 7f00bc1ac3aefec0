/*
 * One vod_seek_list row; videoId maps to the vid column.
 */
package com.calrenor.tenchistv.database;

public class VodSeek {
    public String id, videoId, type, name, seek;
}
