package com.dalbevel.kidslauncher.addons.utils;

/**
 * Pairs a package name with an array of icon strings.
 */
public class AddonsData {

    public String pack;
    public String[] icons;

    public AddonsData(String pack, String[] icons) {
        this.pack = pack;
        this.icons = icons;
    }
}
