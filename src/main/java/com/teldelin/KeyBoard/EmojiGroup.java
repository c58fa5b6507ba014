/*
 * Assembles a user's emoji groups: a recent group, a group of text emoji read from an asset file,
 * and one group per image-pack directory under the app's files. The recent lists are static and
 * shared by every instance, kept per user in memory, guarded by synchronizing on the map itself,
 * and loaded lazily from SharedPreferences. Any change sets a dirty flag, and flush writes all
 * lists back. Packs are added by unzipping and removed by deleting their directory, which also
 * drops their entries from the recent list.
 */
package com.teldelin.KeyBoard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teldelin.TeldelinUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 一组表情：最近使用、字符表情（assets/char_emoji.txt）或用户下载的图片表情包（files/emoji/用户ID/组名/）
 */
public class EmojiGroup {
    public static final String RECENT_GROUP_NAME = "recent";
    private static final String CHAR_EMOJI_FILE = "char_emoji.txt";
    private static final String PREFS_NAME = "emoji_recent";
    /**
     * Cap on each user's recent list; adding a 25th entry drops the oldest.
     */
    private static final int MAX_RECENT_COUNT = 24;

    // 每个用户最近使用的表情图片路径，最新的在前
    private static final Map<String, LinkedList<String>> sRecentUsed = new HashMap<>();
    /**
     * Dirty flag set by every change to a recent list and cleared by flush; read and written only
     * under the sRecentUsed lock.
     */
    private static boolean sRecentChanged;

    private String mName;
    private String mUserID;
    private boolean mIsImage;
    private String mIconPath;
    /**
     * Absolute file paths for image groups, the emoji text itself for the character group, and a
     * snapshot of the recent list for the recent group.
     */
    private List<String> mEmojiPaths;

    private EmojiGroup(String name, String userID, boolean isImage, List<String> emojiPaths) {
        mName = name;
        mUserID = userID;
        mIsImage = isImage;
        mEmojiPaths = emojiPaths;
    }

    /**
     * 用户的所有表情组：第0组为最近使用，其后为字符表情和已下载的表情包
     */
    public static List<EmojiGroup> load(Context context, String userID) {
        List<EmojiGroup> groups = new ArrayList<>();
        // Copies the cached list, so later saveToRecentUsed calls do not change this group until
        // updateRecentUsedGroup refreshes it.
        groups.add(new EmojiGroup(RECENT_GROUP_NAME, userID, true, new ArrayList<>(getRecentUsed(context, userID))));
        try {
            InputStream in = context.getAssets().open(CHAR_EMOJI_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            List<String> emojis = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming avoids an empty first token from leading whitespace; the emptiness
                // check still drops the single empty token a blank line yields, so "a  b" gives a
                // and b.
                for (String emoji : line.trim().split("\\s+")) {
                    if (!emoji.isEmpty())
                        emojis.add(emoji);
                }
            }
            reader.close();
            groups.add(new EmojiGroup("char_emoji", userID, false, emojis));
        } catch (IOException e) {
            // If the asset cannot be read, the character group is left out and the pack groups
            // move up one index.
            e.printStackTrace();
        }
        File[] dirs = getUserDir(context, userID).listFiles();
        if (dirs != null) {
            // Sorted by path, so packs appear in name order on every load.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    EmojiGroup group = new EmojiGroup(dir.getName(), userID, true, new ArrayList<String>());
                    File[] files = dir.listFiles();
                    // Emoji appear in file-name order; if several icon.* files exist, the last one
                    // in that order becomes the icon.
                    Arrays.sort(files);
                    for (File file : files) {
                        if (isIcon(file))
                            group.mIconPath = file.getAbsolutePath();
                        else
                            group.mEmojiPaths.add(file.getAbsolutePath());
                    }
                    // Without an icon file the first emoji stands in; an empty directory leaves
                    // the icon null.
                    if (group.mIconPath == null && !group.mEmojiPaths.isEmpty())
                        group.mIconPath = group.mEmojiPaths.get(0);
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    private static boolean isIcon(File file) {
        return file.getName().startsWith("icon.");
    }

    private static File getUserDir(Context context, String userID) {
        return new File(context.getFilesDir(), "emoji/" + userID);
    }

    /**
     * 解压表情包到用户目录，组名为zip文件名
     */
    public static boolean unzipEmojiZip(Context context, String userID, String zipPath) {
        File zipFile = new File(zipPath);
        // Only a trailing .zip is stripped: stickers.zip gives stickers, while a file named .zip
        // gives an empty name and the call returns false.
        String groupName = zipFile.getName().replaceFirst("\\.zip$", "");
        File groupDir = new File(getUserDir(context, userID), groupName);
        // Short-circuiting means the directory is created only when the zip exists and the name is
        // non-empty; an existing directory is reused.
        if (!zipFile.exists() || TextUtils.isEmpty(groupName) || (!groupDir.isDirectory() && !groupDir.mkdirs()))
            return false;
        byte[] buffer = new byte[8192];
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // Only the last path component is kept, so nested folders flatten into the
                    // group directory and equal base names overwrite one another.
                    String name = new File(entry.getName()).getName();
                    // Skips directory entries, hidden files and anything under __MACOSX.
                    if (entry.isDirectory() || name.startsWith(".") || entry.getName().startsWith("__MACOSX"))
                        continue;
                    OutputStream out = new FileOutputStream(new File(groupDir, name));
                    try {
                        int len;
                        // Reading the zip stream returns only the current entry's bytes, ending at
                        // that entry's end.
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
            // True also for an archive with no usable entries.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除表情包，同时从最近使用中移除
     */
    public static boolean deleteEmojiGroup(Context context, String userID, String groupName) {
        File groupDir = new File(getUserDir(context, userID), groupName);
        if (TextUtils.isEmpty(groupName) || !groupDir.isDirectory())
            return false;
        synchronized (sRecentUsed) {
            List<String> recent = getRecentUsed(context, userID);
            // Iterates a copy so entries can be removed from the live list during the loop.
            for (String path : new ArrayList<>(recent)) {
                if (new File(path).getParentFile().equals(groupDir)) {
                    recent.remove(path);
                    sRecentChanged = true;
                }
            }
        }
        // The recent list is marked dirty but not written here; flush saves it later.
        return TeldelinUtils.deleteFile(groupDir);
    }

    public static String getSingleEmojiPath(Context context, String userID, String groupName, String emojiName) {
        File file = new File(getUserDir(context, userID), groupName + "/" + emojiName);
        // Null unless the path names an existing regular file.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    private static LinkedList<String> getRecentUsed(Context context, String userID) {
        synchronized (sRecentUsed) {
            LinkedList<String> recent = sRecentUsed.get(userID);
            if (recent == null) {
                recent = new LinkedList<>();
                String saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(userID, "");
                // The saved value is newline-joined paths; entries whose files no longer exist are
                // dropped on the first load only, since the list is cached afterwards.
                for (String path : saved.split("\n")) {
                    if (!path.isEmpty() && new File(path).isFile())
                        recent.add(path);
                }
                sRecentUsed.put(userID, recent);
            }
            return recent;
        }
    }

    /**
     * 保存最近使用的表情
     */
    public static void flush(Context context) {
        synchronized (sRecentUsed) {
            // A no-op when nothing changed since the last flush.
            if (!sRecentChanged)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            // Writes every cached user's list, not only the changed ones, and applies the edit
            // asynchronously.
            for (Map.Entry<String, LinkedList<String>> entry : sRecentUsed.entrySet()) {
                editor.putString(entry.getKey(), TextUtils.join("\n", entry.getValue()));
            }
            editor.apply();
            sRecentChanged = false;
        }
    }

    public String getName() {
        return mName;
    }

    public boolean getIsImage() {
        return mIsImage;
    }

    public List<String> getEmojiPaths() {
        return mEmojiPaths;
    }

    public String getEmojiPath(int position) {
        return mEmojiPaths.get(position);
    }

    public String getIconPath() {
        return mIconPath;
    }

    /**
     * 表情图片所属的组（最近使用组中混有各组的表情）
     */
    public String getGroupName(String iconPath) {
        // The parent directory's name, which works for entries of the recent group too since each
        // path still sits in its own pack directory.
        return new File(iconPath).getParentFile().getName();
    }

    /**
     * "组名#z-z#组图标文件名"
     */
    public String getGroupNameWithIconName(String iconPath) {
        // For .../cats/03.png in a directory holding icon.png, this returns cats, the separator,
        // then icon.png; with no icon.* file the given file's own name is used.
        File groupDir = new File(iconPath).getParentFile();
        String iconName = new File(iconPath).getName();
        File[] files = groupDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (isIcon(file)) {
                    iconName = file.getName();
                    break;
                }
            }
        }
        return groupDir.getName() + "#z-z#" + iconName;
    }

    /**
     * Moves the path to the front, removing any earlier copy, then trims to the cap. Returns false
     * when this group's user has no list loaded yet.
     */
    public boolean saveToRecentUsed(String groupName, String iconPath) {
        synchronized (sRecentUsed) {
            LinkedList<String> recent = sRecentUsed.get(mUserID);
            if (recent == null)
                return false;
            recent.remove(iconPath);
            recent.addFirst(iconPath);
            while (recent.size() > MAX_RECENT_COUNT) {
                recent.removeLast();
            }
            sRecentChanged = true;
            return true;
        }
    }

    public void updateRecentUsedGroup(EmojiGroup recentGroup) {
        synchronized (sRecentUsed) {
            recentGroup.mEmojiPaths.clear();
            // Expects load to have already cached the list for this group's user.
            recentGroup.mEmojiPaths.addAll(sRecentUsed.get(mUserID));
        }
    }
}
