/*
 * Callback through which a list hands back the item the user chose.
 */
package com.calrenor.tenchistv.main;

import com.calrenor.tenchistv.model.VodItem;

public interface CategorySelectListener {
    void onCategorySelected(VodItem item);
}
