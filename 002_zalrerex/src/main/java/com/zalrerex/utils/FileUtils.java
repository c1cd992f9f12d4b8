/*
 * Deletes files or whole directory trees, and saves or loads a list through Java serialization.
 * writeObject and readObject pair up on the same path: what one writes as an ArrayList, the other
 * returns as a plain Object that the caller must cast.
 */
package com.zalrerex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具：删除目录、对象序列化读写
 */
public class FileUtils {

    /** 删除文件或整个目录 */
    public static void deletePath(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles gives null for a plain file, so the recursion stops there; children go first
        // because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** 把列表序列化到 path（目录不存在时创建），成功返回 true */
    public static boolean writeObject(String path, List<?> list) throws Exception {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            // Copying into an ArrayList gives a serializable container, but every element must
            // still be Serializable or the write throws.
            out.writeObject(new ArrayList<>(list));
        } finally {
            out.close();
        }
        return true;
    }

    /** 读取 path 中序列化的对象，文件不存在或读取失败返回 null */
    public static Object readObject(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
