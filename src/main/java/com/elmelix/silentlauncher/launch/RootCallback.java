/*
 * Receives whether a root shell succeeded, along with its context.
 */
package com.elmelix.silentlauncher.launch;

import android.content.Context;

/**
 * root检测的回调
 */
public interface RootCallback {
    void onResult(boolean isRoot,Context context);
}
