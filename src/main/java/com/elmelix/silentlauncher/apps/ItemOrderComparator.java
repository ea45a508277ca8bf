package com.elmelix.silentlauncher.apps;

import com.elmelix.silentlauncher.data.AppInfo;

import java.util.Comparator;

/**
 * sortType 1: by package name (a group by its first child's package).
 */
public class ItemOrderComparator implements Comparator<AppInfo> {

    @Override
    public int compare(AppInfo a, AppInfo b) {
        return a.getPackageName().compareTo(b.getPackageName());
    }
}
