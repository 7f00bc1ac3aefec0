/*
 * Row holder filled by HistoryDao while reading history_list; id arrives as text.
 */
package com.calrenor.tenchistv.database;

public class HistoryEntry {
    public String id, name;
}
