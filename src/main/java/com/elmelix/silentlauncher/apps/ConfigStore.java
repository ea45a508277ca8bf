package com.elmelix.silentlauncher.apps;

import android.content.Context;

import com.elmelix.silentlauncher.data.ConfigData;
import com.elmelix.silentlauncher.launch.FileUtil;
import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 所有应用的配置, keyed by package name. The map is never null; it is saved as a JSON array of
 * ConfigData.toJSON() in the app's files dir, and backed up into the external 冻捷 folder.
 */
public class ConfigStore {

    // 配置文件名, used both in the app's files dir and for the backup
    private static final String CONFIG_FILE = "configs.json";

    // A reload builds a new map and swaps it in, so a caller still iterating the old one is not
    // disturbed.
    private static Map<String, ConfigData> configs = new HashMap<String, ConfigData>();

    public static Map<String, ConfigData> getAll() {
        return configs;
    }

    public static ConfigData getConfig(String packageName) {
        return configs.get(packageName);
    }

    public static synchronized void putConfig(String packageName, ConfigData data) {
        configs.put(packageName, data);
    }

    /**
     * Reads the saved configs into the map and returns it. Without a saved file (nothing
     * configured yet) the map is kept as it is.
     */
    public static synchronized Map<String, ConfigData> readConfigs(Context context) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), CONFIG_FILE);
        if (!file.exists()) {
            return configs;
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            configs = parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        return configs;
    }

    /**
     * Same as readConfigs; a failure is logged and the map keeps its entries.
     */
    public static Map<String, ConfigData> loadConfigs(Context context) {
        try {
            return readConfigs(context);
        } catch (IOException | JSONException e) {
            Logger.error(LaunchIconUtils.LOG_TAG, "loadConfigs: " + e);
        }
        return configs;
    }

    /**
     * Writes the map to the app's files dir. Returns false when writing failed.
     */
    public static synchronized boolean save(Context context) {
        try {
            String json = toJson();
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), CONFIG_FILE));
            try {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            Logger.error(LaunchIconUtils.LOG_TAG, "save configs: " + e);
            return false;
        }
    }

    /**
     * 备份: writes the map into FileUtil.getAppDirectory() (external 冻捷 folder).
     */
    public static synchronized boolean backupConfig(Context context) {
        try {
            if (FileUtil.writeFile(toJson(), CONFIG_FILE)) {
                return true;
            }
            Logger.error(LaunchIconUtils.LOG_TAG, "backupConfig: write failed");
        } catch (JSONException e) {
            Logger.error(LaunchIconUtils.LOG_TAG, "backupConfig: " + e);
        }
        return false;
    }

    /**
     * 恢复备份: the backup replaces the map and is saved to the app's files dir. Without a
     * readable backup the map stays as it is.
     */
    public static boolean restoreBackup(Context context) {
        String json = FileUtil.readFile(CONFIG_FILE);
        if (json == null) {
            Logger.error(LaunchIconUtils.LOG_TAG, "restoreBackup: no backup in " + FileUtil.getAppDirectory());
            return false;
        }
        try {
            configs = parse(json);
        } catch (JSONException e) {
            Logger.error(LaunchIconUtils.LOG_TAG, "restoreBackup: " + e);
            return false;
        }
        return save(context);
    }

    private static Map<String, ConfigData> parse(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        Map<String, ConfigData> map = new HashMap<String, ConfigData>();
        for (int i = 0; i < array.length(); i++) {
            ConfigData data = new ConfigData(array.getJSONObject(i));
            // An entry without packName can't be keyed
            if (data.packName != null) {
                map.put(data.packName, data);
            }
        }
        return map;
    }

    private static String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (ConfigData data : configs.values()) {
            if (data != null) {
                array.put(data.toJSON());
            }
        }
        return array.toString();
    }
}
