/*
 * Stores byte blobs in category subfolders under ImBasic.getMyStorageRootDir(context), where a
 * category is just a directory name joined to that root and a file is addressed by category plus
 * file name. createNewCatFile picks a fresh unique name and returns only that name, which callers
 * pass back with the same category to writeCatFile, readCatFile or getCatFileFile to reach the
 * same file.
 */
package com.lorvinor.plugin.im;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ImFileUtil {
    private static void doWriteFile(File file, byte[] data) throws Exception {
        // Creates any missing parent directories so a write into a new category folder succeeds;
        // an existing file is truncated and replaced by data.
        file.getParentFile().mkdirs();
        try (FileOutputStream outs = new FileOutputStream(file)) {
            outs.write(data);
        }
    }

    private static byte[] doReadFile(File file) throws Exception {
        FileInputStream ins = new FileInputStream(file);
        // The buffer is sized from available(), and a shorter read trims it with copyOf, e.g. size
        // 10 and readCb 6 gives a 6-byte array.
        int size = ins.available();
        byte[] data = new byte[size];
        int readCb = ins.read(data);
        ins.close();
        if (readCb != size) {
            data = Arrays.copyOf(data, readCb);
        }
        return data;
    }

    private static File doCreateNewFile(File pdir) throws Exception {
        // 创建目录，目录已存在时 mkdirs 返回 false 不抛异常
        pdir.mkdirs();

        // 创建新文件，使用当前时间加序号命名，重名时递增序号
        long now = System.currentTimeMillis();
        // createNewFile only succeeds for a name nobody holds yet, so a taken name moves on to the
        // next index; with now = 5000 the tries are _5000.0, _5000.1 and so on.
        for (int i = 0; i < Integer.MAX_VALUE; i ++ ) {
            File file = new File(pdir, String.format("_%d.%d", now, i));
            if (file.createNewFile()) {
                return file;
            }
        }

        // 不太可能
        throw new Exception("file name exceed!");
    }

    /**
     * The file is created empty before data is written, so the name is reserved even if the write
     * then throws.
     */
    public static String createNewCatFile(Context context, String cat, byte[] data) throws Exception {
        File pdir = new File(ImBasic.getMyStorageRootDir(context), cat);
        File file = doCreateNewFile(pdir);

        doWriteFile(file, data);
        return file.getName();
    }

    public static void writeCatFile(Context context, String cat, String filename, byte[] data) throws Exception {
        File pdir = new File(ImBasic.getMyStorageRootDir(context), cat);
        File file = new File(pdir, filename);

        doWriteFile(file, data);
    }

    public static byte[] readCatFile(Context context, String cat, String filename) throws Exception {
        File pdir = new File(ImBasic.getMyStorageRootDir(context), cat);
        File file = new File(pdir, filename);

        return doReadFile(file);
    }

    /**
     * Despite the name, this is the storage root that holds all category folders, not one
     * category's folder.
     */
    public static File getCatFilesDir(Context context) {
        return ImBasic.getMyStorageRootDir(context);
    }

    public static File getCatFileFile(Context context, String cat, String filename) {
        File pdir = new File(ImBasic.getMyStorageRootDir(context), cat);
        File file = new File(pdir, filename);

        return file;
    }
}
