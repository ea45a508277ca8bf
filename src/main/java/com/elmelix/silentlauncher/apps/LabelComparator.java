package com.elmelix.silentlauncher.apps;

import android.content.pm.PackageManager;

import com.elmelix.silentlauncher.data.AppInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * sortType 2: by the shown label, in Chinese collation order.
 */
public class LabelComparator implements Comparator<AppInfo> {

    private final Collator collator = Collator.getInstance(Locale.CHINA);

    // The labels are already in AppInfo, so the package manager is not needed.
    public LabelComparator(PackageManager packageManager) {
    }

    @Override
    public int compare(AppInfo a, AppInfo b) {
        return collator.compare(a.getName(), b.getName());
    }
}
