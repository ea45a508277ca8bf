/*
 * Shows and hides one shared loading dialog. The static field holds the latest dialog, so showing
 * a new one first dismisses the old one, and dismissLoading closes whichever was shown last.
 */
package com.elmelix.silentlauncher.launch;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elmelix.silentlauncher.R;

public class LoadingDialog {
    static Dialog dialog;

    /**
     * 显示正在加载
     *
     * @param context       上下文
     * @param hint          显示的提示信息
     * @param cancel        是否允许点击返回键取消提示框
     * @param isNeedAni     是否需要加载动画
     */
    public static Dialog showLoading(Context context, String hint, boolean cancel, boolean isNeedAni) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_loading_dialog, null);
        // Only the rl_dialog layout from the inflated view becomes the dialog content, so the
        // progress bar shows only if it sits inside it.
        RelativeLayout dialogLayout = contentView.findViewById(R.id.rl_dialog);
        ProgressBar progressBar = contentView.findViewById(R.id.pb_loading);

        // true shows the progress bar. false hides it.
        if (isNeedAni) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        if (dialog != null){
            dialog.dismiss();
        }

        dialog = new Dialog(context, R.style.LoadingDialogStyle);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(cancel);
        // Touching outside never closes the dialog. Only the back key can close it, and only when
        // cancel is true.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        window.setWindowAnimations(R.style.DialogInOutAni);

        dialog.show();

        return dialog;
    }

    /**
     * 关闭正在加载提示框
     */
    public static void dismissLoading() {
        if (dialog != null) {
            // The reference is kept after dismissing, so repeated calls dismiss the same dialog
            // again.
            dialog.dismiss();
        }
    }


}
