/*
 * A named group of VodItems with a text id. items is null until setItems is called, and setItems
 * keeps the caller's list itself, so later changes to that list show through getItems.
 */
package com.calrenor.tenchistv.model;

import java.util.ArrayList;

public class Category {

    private String name;
    private String id;
    private ArrayList<VodItem> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(ArrayList<VodItem> items) {
        this.items = items;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<VodItem> getItems() {
        return items;
    }
}
