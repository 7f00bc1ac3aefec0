/*
 * A name paired with a list of strings. values starts as an empty list, and setValues keeps the
 * caller's list itself rather than a copy.
 */
package com.calrenor.tenchistv.model;

import java.util.ArrayList;

public class NamedList {

    private String name;
    private ArrayList<String> values = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getValues() {
        return values;
    }
}
