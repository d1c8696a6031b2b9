/*
 * Returns absolute paths of the app's files and cache directories. It first makes sure each
 * directory exists under the data directory, then asks the Context, retrying while the Context
 * returns null.
 */
package cmcm.infoc.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;

/**
 *
 * 与存储相读的工具类
 *
 *
 */
public final class StorageUtils {

    /**
     * 获取files目录<br>
     * getFilesDir 返回空时最多重试3次
     * 
     */
    public static String getFilesDirPath(Context context) {
        String filesDirPath = null;

        // Runs before the lookup, so a plain file sitting on the directory name is replaced by a
        // directory.
        ensureDir(context, "files");

        File fileDir = null;
        if (context != null) {
            // Makes up to three attempts with 10 ms sleeps after null results, so it waits about
            // 30 ms at most; it returns null if every attempt fails or context is null.
            for (int i = 0; i < 3; i++) {
                fileDir = context.getFilesDir();
                if (fileDir == null) {
                    SystemClock.sleep(10);
                } else {
                    break;
                }
            }
        }

        if (fileDir != null) {
            filesDirPath = fileDir.getAbsolutePath();
        }
        return filesDirPath;
    }

    /**
     * 获取cache目录<br>
     * getCacheDir 返回空时最多重试3次
     * 
     */
    public static String getCacheDirPath(Context context) {
        String cacheDirPath = null;

        ensureDir(context, "cache");

        File cacheDir = null;
        if (context != null) {
            for (int i = 0; i < 3; i++) {
                cacheDir = context.getCacheDir();
                if (cacheDir == null) {
                    SystemClock.sleep(10);
                } else {
                    break;
                }
            }
        }

        if (cacheDir != null) {
            cacheDirPath = cacheDir.getAbsolutePath();
        }
        return cacheDirPath;
    }

    private static void ensureDir(Context context, String filename) {
        // 非法
        if (context == null) {
            return;
        }
        try {
            // 容错处理
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo == null || TextUtils.isEmpty(appInfo.dataDir)) {
                return;
            }

            // Builds the path from dataDir directly rather than through the Context directory
            // getters.
            String dstDirPath = appInfo.dataDir + "/" + filename;
            File dstDir = new File(dstDirPath);
            // 如果发现存在同名文件 则删除该文件
            if (dstDir.isFile()) {
                // Only a regular file is deleted; an existing directory is left as it is, and
                // mkdirs leaves it unchanged.
                dstDir.delete();
            }

            // 重新创建目录
            dstDir.mkdirs();
        } catch (Exception e) {
        }
    }
}
