/*
 * Runs a list of shell commands through su on a background AsyncTask and reports on the main
 * thread whether the shell exited with status 0. The task keeps only a weak reference to the
 * caller's context. It delivers the result only while that context is still reachable and is an
 * Activity or a Service.
 */
package com.elmelix.silentlauncher.launch;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.lang.ref.WeakReference;

/**
 * rootChecker
 */

public class RootChecker {

    // 兼容的root框架
    static {
        String packages [] = new String[]  {
                "eu.chainfire.supersu",
                "me.phh.superuser",
                "com.koushikdutta.superuser",
                "com.noshufou.android.su",
                "com.qihoo.permmgr",
                "com.kingroot.kinguser",
                "com.kingoapp.root",
                "com.shuame.rootgenius",
                "com.dianxinos.superuser",
                "com.miui.securitycenter",
                "com.miui.uac"
        };
    }
    private Context context;

    public RootChecker(Context context) {
        this.context = context;
    }


    /**
     * Runs on an AsyncTask. Each entry of commands is written as one command line to a root shell.
     * The result is true only when that shell exits 0.
     */
    public void checkRootAsync(String[] commands,RootCallback callback) {
        // A new task is made for every call because an AsyncTask instance can execute only once,
        // so each call starts its own su process.
        RootCheckTask rootTask = new RootCheckTask(context,commands,callback);
        rootTask.execute();
    }

    private static class RootCheckTask extends AsyncTask<Boolean, Object, Boolean>
    {
        private RootCallback callback ;
        private String[] commands;
        private WeakReference<Context> contextRef ;

        public RootCheckTask(final Context context, String[] commands, RootCallback callback) {
            this.callback = callback;
            this.commands = commands;
            // The reference is weak so that the pending task does not keep an activity or service
            // in memory after it is destroyed.
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean ret = false;

            Process process = null;
            DataOutputStream os = null;
            try {
                process = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(process.getOutputStream());
                for (int i = 0;i<commands.length;i++) {
                    String cmd = commands[i] + "\n";
                    os.writeBytes(cmd);
                }
                // A bare exit returns the status of the last command run, so true means su started
                // and the final command succeeded. With an empty array, the result reflects only
                // the shell itself.
                os.writeBytes("exit\n");
                os.flush();
                int exitValue = process.waitFor();
                if (exitValue == 0) {
                    ret = true;
                } else {
                    ret = false;
                }
            } catch (Exception e) {
                // Any failure, such as exec throwing because su is not present, gives false.
                ret = false;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    process.destroy();
                } catch (Exception e) {
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Context context = contextRef.get();
            // A context that is neither an Activity nor a Service, such as the application
            // context, never reaches the callback. Neither does a context that has already been
            // collected.
            if (context instanceof Activity)
            {
                Activity activity = (Activity) contextRef.get();
                if (activity == null)
                    return;
                else if (callback != null)
                    callback.onResult(result,context);
            }
            else if (context instanceof Service)
            {
                Service service = (Service) contextRef.get();
                if (service == null)
                    return;
                else if (callback != null)
                    callback.onResult(result,context);
            }
        }
    }



}
