/*
 * Scans the device media store for images and, optionally, videos, and groups their file paths by
 * parent folder. scanAllImages starts one CursorLoader per media type through MyLoaderCallback.
 * Each callback reduces its cursor to a folder-to-paths map, plus durations for videos, and
 * returns it through LoadDataListener. The shared done flags make onFinishFetchData wait until
 * every requested type has reported. It then merges both maps into per-folder Item lists, sorts
 * each list newest first and delivers the result to the ScanImageListener. The static helpers
 * order files, name albums and format durations for callers such as the album dialog.
 */
package com.teldelin.pictureselect;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlbumHelper {
    /**
     * Loader IDs must differ so the image and video loaders can run side by side in the same
     * LoaderManager.
     */
    private static final int IMAGE_LOADER_ID = 1000;
    private static final int VIDEO_LOADER_ID = 1001;
    /**
     * Column order matters: onLoadFinished reads the file path from index 0 and, for videos, the
     * duration from index 3.
     */
    private static final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.TITLE
    };
    private static final String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DURATION
    };
    /**
     * Folder path to file paths from the last image load; null when that load found no rows.
     */
    private Map<String, List<String>> mAllImages;
    private Map<String, List<String>> mAllVideos;
    /**
     * Video duration in milliseconds keyed by absolute file path, the same string stored in
     * mAllVideos, so buildFinalData can look it up by path.
     */
    private Map<String, Integer> mDurations;
    private ScanImageListener mScanImageListener;
    /**
     * Both flags must be true before onFinishFetchData builds and delivers a result.
     */
    private boolean mLoadImageDone;
    private boolean mLoadVideoDone;

    /**
     * One media entry in an album; duration stays 0 unless a video's duration was found.
     */
    public static class Item {
        public String path;
        public boolean isVideo;
        public int duration;

        public Item(String path, boolean isVideo) {
            this.path = path;
            this.isVideo = isVideo;
        }

        public Item(String path, boolean isVideo, int duration) {
            this.path = path;
            this.isVideo = isVideo;
            this.duration = duration;
        }

        /**
         * Two items are equal when their isVideo flags match and their paths are either both null
         * or equal strings.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (o != this) {
                if (!(o instanceof Item)) {
                    result = false;
                } else {
                    Item tmp = (Item)o;
                    if (tmp.isVideo != isVideo) {
                        result = false;
                    } else if (tmp.path == null && path == null) {
                        // both paths null: considered equal
                    } else if (tmp.path == null || path == null || !tmp.path.equals(path)) {
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Equal items give equal hashes because both inputs come from the fields equals compares;
         * a null or empty path contributes 0.
         */
        @Override
        public int hashCode() {
            int pathHash = TextUtils.isEmpty(path) ? 0 : path.hashCode();
            int videoHash = Boolean.valueOf(isVideo).hashCode();
            return pathHash & videoHash;
        }
    }

    /**
     * Receives one loader's result; both arguments are null when the cursor was null or empty, and
     * durations is empty for an image load.
     */
    public interface LoadDataListener {
        void onFinish(Map<String, List<String>> allData, Map<String, Integer> durations);
    }

    /**
     * Setting mLoadVideoDone to the negation of includeVideo lets an image-only scan finish on the
     * image callback alone.
     */
    public void scanAllImages(Context context, LoaderManager loaderManager, boolean includeVideo, ScanImageListener listener) {
        mScanImageListener = listener;
        mLoadImageDone = false;
        mLoadVideoDone = !includeVideo;

        LoaderManager.LoaderCallbacks<Cursor> imageLoaderCallback = new MyLoaderCallback(context, IMAGE_PROJECTION, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new LoadDataListener() {
            @Override
            public void onFinish(Map<String, List<String>> allData, Map<String, Integer> durations) {
                mAllImages = allData;
                mLoadImageDone = true;

                onFinishFetchData();
            }
        });
        // If a loader with this ID already exists, LoaderManager reuses it with the new callbacks
        // and may deliver its last cursor right away instead of querying again.
        loaderManager.initLoader(IMAGE_LOADER_ID, null, imageLoaderCallback);

        if (includeVideo) {
            LoaderManager.LoaderCallbacks<Cursor> videoLoaderCallback = new MyLoaderCallback(context, VIDEO_PROJECTION, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, new LoadDataListener() {
                @Override
                public void onFinish(Map<String, List<String>> allData, Map<String, Integer> durations) {
                    mAllVideos = allData;
                    mLoadVideoDone = true;
                    mDurations = durations;

                    onFinishFetchData();
                }
            });
            loaderManager.initLoader(VIDEO_LOADER_ID, null, videoLoaderCallback);
        }
    }

    /**
     * Runs after each loader reports and does nothing until both are done. Videos are added first,
     * so their folders lead the LinkedHashMap order. Image folders with the same path are appended
     * to the existing list, and the final sort by last-modified time then interleaves the two
     * kinds.
     */
    private void onFinishFetchData() {
        if (mLoadVideoDone && mLoadImageDone && mScanImageListener != null) {
            Map<String, List<Item>> data = new LinkedHashMap<>();
            if (mAllVideos != null) {
                buildFinalData(data, mAllVideos, mDurations, true);
            }
            if (mAllImages != null) {
                buildFinalData(data, mAllImages, mDurations, false);
            }

            for (Map.Entry<String, List<Item>> entry : data.entrySet())
            {
                sortByFileItemLastModified(entry.getValue());
            }

            mScanImageListener.onFinish(data);
        }
    }

    /**
     * Appends Items for each folder of fetchedData to finalData. It reuses a folder's existing
     * list, so the images and videos of one folder share one list. A video whose path has no entry
     * in durations gets duration 0.
     */
    private void buildFinalData(Map<String, List<Item>> finalData, Map<String, List<String>> fetchedData, Map<String, Integer> durations, boolean isVideo) {
        for (Map.Entry<String, List<String>> entry : fetchedData.entrySet())
        {
            String folder = entry.getKey();
            List<String> paths = entry.getValue();
            List<Item> items = new ArrayList<>();
            for (String path : paths) {
                Item item;
                if (isVideo && durations != null && durations.containsKey(path)) {
                    int duration = durations.get(path);
                    item = new Item(path, isVideo, duration);
                } else {
                    item = new Item(path, isVideo);
                }
                items.add(item);
            }
            List<Item> tmpItems = finalData.get(folder);
            if (tmpItems == null) {
                finalData.put(folder, items);
            } else {
                tmpItems.addAll(items);
            }
        }
    }

    public interface ScanImageListener {
        void onFinish(Map<String, List<Item>> allData);
    }

    /**
     * Sorts newest first by the files' last-modified times; a missing file reports 0 and so sinks
     * to the end.
     */
    public static void sortByFileItemLastModified(List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                File lhs = new File(item1.path);
                File rhs = new File(item2.path);

                return lhs.lastModified() > rhs.lastModified() ? -1 : (lhs.lastModified() < rhs.lastModified() ? 1 : 0);
            }
        });
    }

    /**
     * Same newest-first order for plain File lists; MyLoaderCallback uses it to order album
     * folders.
     */
    public static void sortByFileLastModified(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.lastModified() > rhs.lastModified() ? -1 : (lhs.lastModified() < rhs.lastModified() ? 1 : 0);
            }
        });
    }

    /**
     * The Camera folder under the public DCIM directory gets a fixed label. Any other path shows
     * its last segment, so /sdcard/Pictures/Screenshots gives Screenshots.
     */
    public static String getAlbumName(String albumPath) {
        String albumName;
        File DCIMFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String defaultFolderPath = new File(DCIMFolder, "Camera").getAbsolutePath();
        if (defaultFolderPath.equals(albumPath)) {
            albumName = "相册";
        } else {
            File folder = new File(albumPath);
            albumName = folder.getName();
        }

        return albumName;
    }

    /**
     * Rounds milliseconds up to whole seconds, so 3,661,500 ms becomes 3662 s and prints 1:01:02.
     * Under an hour the hours field is dropped, so 59,001 ms rounds to 60 s and prints 1:00.
     */
    public static String formatDuration(int duration) {
        int totalSeconds = (int)Math.ceil(duration / 1000.0);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        String strDuration;
        if (hours > 0) {
            strDuration = String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            strDuration = String.format(Locale.CHINA, "%d:%02d", minutes, seconds);
        }

        return strDuration;
    }

    /**
     * Queries one media URI with the given projection, passing the sortOrder column to the query.
     * It reduces the resulting cursor to folder-to-paths data for its LoadDataListener.
     */
    static class MyLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private Context mContext;
        private Uri mUri;
        private String[] mProjection;
        private String mSortOrder;
        private boolean mIsVideo;
        private LoadDataListener mLoadDataListener;

        public MyLoaderCallback(Context context, String[] projection, Uri uri, boolean isVideo, String sortOrder, LoadDataListener listener) {
            mContext = context;
            mUri = uri;
            mIsVideo = isVideo;
            mProjection = projection;
            mSortOrder = sortOrder;
            mLoadDataListener = listener;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(mContext, mUri, mProjection, null, null, mSortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or empty cursor still reports, with null maps, so onFinishFetchData can mark
            // this media type done.
            if (data == null || data.getCount() == 0) {
                if (mLoadDataListener != null) {
                    mLoadDataListener.onFinish(null, null);
                }
                return;
            }

            int dataColumnIndex = data.getColumnIndex(mProjection[0]);
            // Only the video projection carries the duration column; -1 marks it absent.
            int durationColumnIndex = mIsVideo ? data.getColumnIndex(mProjection[3]) : -1;

            List<File> albumFolderList = new ArrayList<>();
            Map<String, List<File>> albumImageListMap = new HashMap<>();
            Map<String, Integer> durations = new HashMap<>();

            // Rewinds before iterating so a cursor delivered a second time is read again from its
            // first row.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                File imageFile = new File(data.getString(dataColumnIndex));

                // skip empty or missing files
                if (imageFile.length() <= 0) {
                    continue;
                }

                File albumFolder = imageFile.getParentFile();
                // Keeps each parent folder once, in first-seen order, before the folders are
                // sorted.
                if (!albumFolderList.contains(albumFolder)) {
                    albumFolderList.add(albumFolder);
                }
                String albumPath = albumFolder.getAbsolutePath();
                List<File> albumImageFiles = albumImageListMap.get(albumPath);
                if (albumImageFiles == null) {
                    albumImageFiles = new ArrayList<>();
                    albumImageListMap.put(albumPath, albumImageFiles);
                }
                albumImageFiles.add(imageFile);

                if (mIsVideo && durationColumnIndex >= 0) {
                    int duration = data.getInt(durationColumnIndex);
                    durations.put(imageFile.getAbsolutePath(), duration);
                }
            }

            // Folders are ordered newest first by their own last-modified time, and the
            // LinkedHashMap keeps that order for the caller.
            AlbumHelper.sortByFileLastModified(albumFolderList);
            Map<String, List<String>> allData = new LinkedHashMap<>();
            for (File folder : albumFolderList) {
                String folderPath = folder.getAbsolutePath();
                List<File> imageFiles = albumImageListMap.get(folderPath);
                // Every listed folder received at least one file in the loop above, so each folder
                // produces an entry.
                if (imageFiles != null && !imageFiles.isEmpty()) {
                    List<String> imgPaths = new ArrayList<>();
                    for (File imgFile : imageFiles) {
                        imgPaths.add(imgFile.getAbsolutePath());
                    }

                    allData.put(folder.getAbsolutePath(), imgPaths);
                }
            }

            if (mLoadDataListener != null) {
                mLoadDataListener.onFinish(allData, durations);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}
