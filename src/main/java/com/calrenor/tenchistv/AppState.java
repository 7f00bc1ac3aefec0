/*
 * Holds app-wide mutable state in one lazily created instance, reached through getInstance by the
 * activities and the report service. Fields are public and are read and written directly, with no
 * locking beyond the creation of the instance. AuthActivity fills in the eight item lists and the
 * preferences handle, and MainActivity loads the search history.
 */
package com.calrenor.tenchistv;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.calrenor.tenchistv.model.Episode;
import com.calrenor.tenchistv.model.VodItem;

import java.util.ArrayList;

public class AppState {

    /**
     * AuthActivity checks and requests these as one set, both at launch and again after a denial.
     */
    public String[] permissions = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.WAKE_LOCK",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_SYNC_SETTINGS",
            "android.permission.MODIFY_AUDIO_SETTINGS",
    };

    /**
     * Null until AuthActivity's onCreate assigns it.
     */
    public SharedPreferences preferences;

    public String ipAddress = "";
    public com.calrenor.tenchistv.model.Episode account = new Episode();

    public VodItem currentItem = new VodItem();
    /**
     * selectedItems, selectedIndices and pageNumbers each hold eight slots, indexed 0 to 7.
     */
    public VodItem[] selectedItems = {new VodItem(), new VodItem(), new VodItem(), new VodItem(),
            new VodItem(), new VodItem(), new VodItem(), new VodItem()};

    public int[] selectedIndices = {0,0,0,0,0,0,0,0};
    public int[] pageNumbers = {0,0,0,0,0,0,0,0};
    /**
     * Empty at construction. AuthActivity clears it and adds eight lists so that it lines up with
     * the eight-slot arrays above.
     */
    public ArrayList<ArrayList<VodItem>> itemLists = new ArrayList<ArrayList<VodItem>>();

    public String searchQuery = "";
    public int searchFocus = 0;
    public int menuId = 0;
    public int level = 0;
    public boolean fromSearch = false;
    public int seriesResult = 0;
    public Fragment currentFragment = null;

    public ArrayList<String> searchHistory = new ArrayList<String>();
    public String charset = "UTF-8";

    public VodItem favoriteItem = new VodItem();

    public int favoriteGroup = 0;
    public int favoriteIndex = 0;

    private static AppState instance;

    /**
     * Synchronized so that two first calls cannot create two instances.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

}
