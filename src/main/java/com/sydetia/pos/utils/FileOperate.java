/*
 * Stores one object at a path using Java serialization and reads it back. Every I/O, missing-file
 * and class-lookup error is printed and swallowed rather than thrown, so callers only see the
 * outcome through readData returning null.
 */
package com.sydetia.pos.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileOperate {

    // 将对象写到文件
    public static void writeData(String filePath, Object obj) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        // FileOutputStream truncates any existing file, and a non-Serializable obj throws an
        // IOException that is caught here, which can leave the file empty or partial.
        File file = new File(filePath);
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing oos flushes its buffer and also closes fos, so the following fos.close
                // has no further effect.
                if (oos != null)
                    oos.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 将对象数据从文件读出
    public static Object readData(String filePath) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object obj = null;
        File file = new File(filePath);
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            // Only the first object in the file is read; callers must cast it to the expected
            // type.
            obj = ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null)
                    ois.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Null here can mean a failure or a stored null, and the caller cannot tell them apart.
        return obj;

    }
}
