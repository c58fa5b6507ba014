/*
 * Static helpers for files and colours: an MD5 hex digest of a file, copying into a directory,
 * colour parsing with a fallback, recursive deletion and quiet closing. Errors are caught inside
 * each helper. Failures show up as an empty string, null, false or the default colour rather than
 * as exceptions.
 */
package com.teldelin;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TeldelinUtils {

    private TeldelinUtils() {
    }

    /**
     * Feeds the file into the digest in 1 MB chunks and returns 32 lower-case hex digits. If
     * opening or reading fails, it returns an empty string.
     */
    public static String getMd5(String path) {
        String md5 = "";
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(new File(path), "r");
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[1024 * 1024];
            int length;
            while ((length = accessFile.read(bytes)) > 0) {
                messageDigest.update(bytes, 0, length);
            }
            byte[] digests = messageDigest.digest();
            StringBuilder buffer = new StringBuilder();
            for (byte b : digests) {
                // b & 0xFF maps the signed byte to 0..255, and single digits get a leading zero.
                // Byte -1 gives ff, and byte 10 gives a, padded to 0a.
                String hexString = Integer.toHexString(b & 0xFF);
                if (hexString.length() == 1) {
                    buffer.append("0").append(hexString);
                } else {
                    buffer.append(hexString);
                }
            }
            md5 = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e1) {
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e2) {
                }
            }
        }
        return md5;
    }

    /**
     * Copies oldPath into targetDir under targetName, or under the source's own name when
     * targetName is empty, overwriting any file there. It returns the new absolute path, or null
     * if opening, reading or writing fails.
     */
    public static String copyFile(String oldPath, File targetDir, String targetName) {
        String newPath = null;
        InputStream is = null;
        OutputStream os = null;
        File oldFile = new File(oldPath);
        if (TextUtils.isEmpty(targetName)) targetName = oldFile.getName();
        File targetFile = new File(targetDir, targetName);
        try {
            is = new FileInputStream(oldFile);
            os = new FileOutputStream(targetFile);
            byte[] buf = new byte[1024 * 1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            newPath = targetFile.getAbsolutePath();
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                }
            }
        }
        return newPath;
    }

    /**
     * Keeps the source file's name in the target directory.
     */
    public static String copyFile(String oldPath, File targetDir) {
        String targetName = new File(oldPath).getName();
        return copyFile(oldPath, targetDir, targetName);
    }

    /**
     * An empty or unparseable string returns defaultColor unchanged; "#FF0000" returns opaque red.
     */
    public static int parseColor(String colorStr, int defaultColor) {
        if (!TextUtils.isEmpty(colorStr)) {
            int newColor = defaultColor;
            try {
                newColor = Color.parseColor(colorStr);
            } catch (Exception e) {
            }
            defaultColor = newColor;
        }
        return defaultColor;
    }

    /** 删除文件或整个文件夹 */
    public static boolean deleteFile(File file) {
        // Children go first because a directory can only be removed once it is empty. For a plain
        // file the child list is null. Only the top-level delete result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Accepts null and ignores IOException, so cleanup after an earlier failure cannot throw
     * again.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

}
