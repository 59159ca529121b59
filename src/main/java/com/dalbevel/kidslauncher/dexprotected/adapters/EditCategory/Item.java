/*
 * Value holder that pairs a drawable resource name with the package it comes from, as used for a
 * category icon.
 */
package com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory;

import android.text.TextUtils;

public class Item {

    public String categoryIconName;
    public String categoryIconPackage;

    public Item(String iconName, String iconPackage) {
        categoryIconName = iconName;
        categoryIconPackage = iconPackage;
    }


    @Override
    public boolean equals(Object o) {
        // Two Items are equal when both their names and their packages match, and TextUtils.equals
        // treats two nulls as equal. Any other object falls back to identity equality.
        if (o instanceof Item) {
            Item i = (Item) o;
            return TextUtils.equals(i.categoryIconName, categoryIconName) && TextUtils.equals(i.categoryIconPackage, categoryIconPackage);
        }
        return super.equals(o);
    }
}
