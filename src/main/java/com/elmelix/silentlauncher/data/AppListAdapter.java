/*
 * Feeds a list of AppInfo entries into an AdapterView, building each row from a recycled layout
 * with an icon, a badge, a short label and a checkbox. The checkbox is shown only while the
 * activity's list fragment is in selection mode, and its state mirrors each entry's selected flag.
 * A static counter tracks how many rows are checked: setItems resets it and setItemChecked moves
 * it up or down, so it stays right only if checks and unchecks are balanced.
 */
package com.elmelix.silentlauncher.data;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmelix.silentlauncher.Main3Activity;
import com.elmelix.silentlauncher.R;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
    private List<AppInfo> items = new ArrayList<AppInfo>();
    private LayoutInflater inflater;
    /**
     * Static, so the count is shared by every adapter instance.
     */
    public static int checkedCount = 0;
    private int textColor;

    /**
     * Labels longer than this many characters are cut to one less character, followed by an
     * ellipsis.
     */
    static int maxLength = 4;
    public AppListAdapter(LayoutInflater aInflater) {
        inflater = aInflater;
    }

    /**
     * Stored in each row's tag so recycled rows skip the findViewById lookups; the checkbox is not
     * cached and is looked up on every bind.
     */
    class ViewHolder {
        ImageView icon; //图标
        ImageView badge; //版本
        TextView label;
    }


    public void setItems(List<AppInfo> items) {
        this.items = items;
        checkedCount = 0;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // An empty list, or any index at or past the end, gives null rather than an exception.
        return items != null && items.size() > 0 && items.size() > i ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        String name = "无";
        ViewHolder holder = null;
        AppInfo item = items.get(i);
        try {

            if (row == null) {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.installed_apps_row, null);
                if (row == null) {
                    throw new Exception("[Error] 。。。。为什么找不到这个View呢?");
                }
                holder.badge = row.findViewById(R.id.badge);
                holder.icon = row.findViewById(R.id.icon);
                holder.label = row.findViewById(R.id.label);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            CheckBox checkBox = row.findViewById(R.id.checkBox);
            if (Main3Activity.AppListFragment.selectionMode) { //选择模式
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }

            Bitmap badge = null;
            Bitmap st = null;
            int childCounts = 0;
            if (item != null) {
                boolean selected = item.isSelected();
                updateCheckBox(selected, checkBox);
                st = item.getIcon(); //icon
                name = item.getName();

                childCounts = item.getChildren() == null ? 0 : item.getChildren().size();

                badge = LaunchIconUtils.createBadgeIcon(item.getPackageName(), item.hasChildren(), childCounts);
                // 被忽略且无法启动的应用显示灰色图标
                if (childCounts == 0 && item.isIgnored()) {
                    PackageManager manager = row.getContext().getPackageManager();
                    if (manager != null) {
                        Intent launchIntent = manager.getLaunchIntentForPackage(item.getPackageName());
                        if (launchIntent == null) {
                            Bitmap gImage = LaunchIconUtils.toGrayscaleBitmap(st);
                            if (gImage != null) {
                                st = gImage;
                            }
                        }
                    }
                }
            } else {
                // A null entry gets a blank 96 by 96 placeholder, keeps the default label and has
                // no badge.
                st = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
            }
            holder.icon.setImageBitmap(st);
            // Example: with maxLength 4, an eight-character name such as Settings becomes Set...,
            // while a four-character name is shown whole.
            name = name.length() > maxLength ? name.substring(0, maxLength - 1) + "..." : name;
            holder.label.setTextColor(textColor);
            holder.label.setText(name);
            holder.badge.setImageBitmap(badge);
        }catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable e){}

        return row;

    }
    /**
     * 根据包名移除一个Item对象
     */
    public void removeByPackage(String packageName) {
        if (items == null) return;
        // Scans from the end and stops at the first hit, so only the last entry whose primary
        // package matches is removed; entries that list the package only as a later name are kept.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getPackageName().compareTo(packageName)==0) {
                items.remove(i);
                break;
            }
        }
    }
    public List<AppInfo> getItems(){
        return items;
    }

    public void updateCheckBox(boolean selected, CheckBox box)
    {
        box.setChecked(selected);
    }

    /**
     * Updates the shared counter without looking at the previous state, so calling it twice with
     * true counts two checks.
     */
    public void setItemChecked(boolean selected, View row) {
        if (selected)
            checkedCount++;
        else
            checkedCount--;
        updateCheckBox(selected, row.findViewById(R.id.checkBox));
    }

    public void setTextColor(int txtTicketTextColor) {
        textColor = txtTicketTextColor;
    }
}
