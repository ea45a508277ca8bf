/*
 * Holds one launcher entry: a display name, a scaled icon, one or more package names, a selection
 * flag, an ignored flag and a list of child entries, so an entry can act as a group. Package names
 * and children are kept free of duplicates when added, and the first package name serves as the
 * entry's primary package. Selecting an entry pushes the flag down to its direct children.
 */
package com.elmelix.silentlauncher.data;

import android.graphics.Bitmap;

import com.elmelix.silentlauncher.launch.LaunchIconUtils;

import java.util.ArrayList;

public class AppInfo {
    private Bitmap icon= null;
    private String name;
    private ArrayList<String> packageNames;
    private boolean selected; //是否选中
    /**
     * Starts empty, but setChildren can replace it with null, which is why addChild and
     * hasChildren check for null.
     */
    private ArrayList<AppInfo> children = new ArrayList<AppInfo>();
    private boolean ignored = false;

    public void setIgnored(boolean value) {
        ignored = value;
    }
    public Bitmap getIcon() {
        return icon;
    }

    public ArrayList<AppInfo> getChildren() {
        return children;
    }

    public String getPackageName() {
        return packageNames == null || packageNames.size() == 0 ? null : packageNames.get(0);
    }

    public ArrayList<String> getPackageNames() {
        return packageNames;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIcon(Bitmap icon) {
        // Stores the result of scaling to the shared icon size held in LaunchIconUtils, not the
        // bitmap that was passed in.
        this.icon = LaunchIconUtils.scaleBitmapToFit(icon, LaunchIconUtils.iconWidth , LaunchIconUtils.iconHeight);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // iterate through children if available also
        if (hasChildren()) {
            // Writes the field directly instead of calling setSelected, so only direct children
            // change and grandchildren keep their old flag.
            for (int i=0; i<children.size();i++) {
                if (children.get(i) != null)
                    children.get(i).selected = selected;
            }
        }
    }

    public String getName() {
        // With no name set, falls back to the first package name.
        return name == null ? packageNames.get(0) : name;
    }
    public void setName(String appName) {
        this.name = appName;
    }

    public void addChild(AppInfo child) {
        if (children == null)
            children = new ArrayList<AppInfo>();
        // AppInfo does not override equals, so contains matches only the same instance; two
        // distinct objects for the same app are both added.
        if (!children.contains(child))
            children.add(child);
    }

    public void addPackageName(String packageName){
        if (packageNames == null)
            packageNames = new ArrayList<String>();
        if (!packageNames.contains(packageName))
            packageNames.add(packageName);
    }

    public void setChildren(ArrayList<AppInfo> children) {
        this.children = children;
    }
    public void addPackageNamesFrom(ArrayList<AppInfo> subItems) {
        if (subItems == null) return;
        for (int i = 0; i < subItems.size(); i++) {
            if (subItems.get(i) != null)
                addPackageName(subItems.get(i).getPackageName());
        }
    }
}
