/*
 * Handles accessibility events only from the package stored in listenerpname. It searches the
 * active window for nodes with the buttonname text and clicks the first one that is clickable
 * itself or through an ancestor. A successful click clears the setting, so later events stop
 * early.
 */
package com.elmelix.silentlauncher.service;

import android.accessibilityservice.AccessibilityService;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elmelix.silentlauncher.launch.PrefsHelper;

import java.util.List;

/**
 * 自动点击: after a launch, clicks the button whose text is "buttonname" in the app named by
 * "listenerpname" (both set by LaunchIconUtils.applyLaunchConfig), once.
 */
public class MyAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String listenerPackage = PrefsHelper.getString(this, "listenerpname", null);
        // TextUtils.equals compares the stored String with the event's CharSequence by content.
        if (TextUtils.isEmpty(listenerPackage) || !TextUtils.equals(listenerPackage, event.getPackageName())) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        String buttonName = PrefsHelper.getString(this, "buttonname", "");
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(buttonName);
        for (AccessibilityNodeInfo node : nodes) {
            // The text is often on a child of the clickable view: walk up to it.
            AccessibilityNodeInfo target = node;
            // Stops at the first clickable ancestor, or at null when the top is reached and
            // nothing is clickable.
            while (target != null && !target.isClickable()) {
                target = target.getParent();
            }
            // A failed click keeps listenerpname set, so the next event from that app tries again.
            if (target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                // 只点一次
                PrefsHelper.putString(this, "listenerpname", null);
                return;
            }
        }
    }

    // Nothing runs that could be interrupted.
    @Override
    public void onInterrupt() {}
}
