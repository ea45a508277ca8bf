/*
 * Reads and writes small text files in one fixed folder under the external storage root. writeFile
 * creates the folder and the file through createFile and createDirectory before writing, and
 * returns false instead of throwing on any failure. readFile returns null when the file is missing
 * or cannot be read.
 */
package com.elmelix.silentlauncher.launch;

import android.os.Environment;

import com.elmelix.silentlauncher.launch.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 获取程序目录
     *
     * @return
     */
    public static String getAppDirectory() {
        // The path ends with a slash, so callers append a bare file name.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/冻捷/";
    }

    /**
     * 写文件
     *
     * @param message 消息
     * @return
     */
    public static boolean writeFile(String message,String fileName) {
        String path = getAppDirectory();
        if (createFile(path,fileName)) {
            path+=fileName;
        }else{
            return false;
        }

        try {
            File saveFile = new File(path);
            if (!saveFile.exists()) {
                File dir = saveFile.getParentFile();
                if (!dir.mkdirs() || !saveFile.createNewFile()) {
                    return false;
                }

            }
            // Opening without append truncates the file, so each call replaces its whole content.
            // The text is encoded with the platform default charset.
            try (FileOutputStream outputStream = new FileOutputStream(path)) {
                outputStream.write(message.getBytes());
            }

        } catch (Exception e) {
            Logger.error("TestFile", "Error on write File:" + e);
            return false;
        }
        return true;
    }

    /**
     * 创建文件
     *
     * @return
     */
    public static boolean createFile(String path,String fileName) {
        if(createDirectory(path)) {
            try {
                File file = new File(path + fileName);
                if (!file.exists()) {
                    // An existing file counts as success and is left as it is; only a new file is
                    // created empty.
                    return file.createNewFile();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
    }


    /**
     * 创建文件夹
     *
     * @return
     */
    public static boolean createDirectory(String path) {
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                // mkdir creates only the last level, so the parent directory must already exist or
                // this returns false.
                return dir.mkdir();
            }
            return true;
        } catch (Exception e) {
            Logger.info("error:", e + "");
            return false;
        }
    }

    /**
     * 读文件
     *
     * @return
     */
    public static String readFile(String fileName) {
        StringBuilder content = new StringBuilder();
        String path = getAppDirectory() + fileName;
        FileInputStream inputStream = null;
        try {
            File saveFile = new File(path);
            // A missing file gives null, the same as a read error, so callers cannot tell the two
            // apart.
            if (!saveFile.exists()) {
                return null;
            }
            inputStream = new FileInputStream(saveFile);
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while((line = bufReader.readLine()) != null){
                // Lines are joined without separators, so a file holding a, a newline and b reads
                // back as ab. An empty file gives an empty string, not null.
                content.append(line);
            }

        } catch (Exception e) {
            Logger.error("TestFile", "Error on write File:" + e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content.toString();
    }
}
