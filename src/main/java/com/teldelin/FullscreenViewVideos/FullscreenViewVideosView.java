/*
 * Black full-screen view that shows either one video or one image, chosen by the src map React
 * Native passes in. setSrc reads the map and builds either a VideoView sized to the screen from
 * the video's metadata, or an ImageView loaded with Glide. Any touch-down sends a quitFullView
 * event to JavaScript, so the JS side can close the view.
 */
package com.teldelin.FullscreenViewVideos;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

public class FullscreenViewVideosView extends LinearLayout {
    public FullscreenViewVideosView(ThemedReactContext context) {
        super(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER);
        this.setBackgroundColor(0xFF000000);
    }

    /**
     * Fills the parent; Glide loads the path asynchronously.
     */
    private void initImageView(String imagePath) {
        ImageView imageView = new ImageView(this.getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        Glide.with(getContext()).load(imagePath).into(imageView);
        this.addView(imageView);
    }

    /**
     * currentTime goes to seekTo, which takes milliseconds, so playback resumes from that point.
     */
    private void initVideoView(String videoPath, int currentTime) {
        VideoView videoView = new VideoView(this.getContext());
        LayoutParams params = getVideoViewLayoutParams(videoPath);
        videoView.setLayoutParams(params);
        this.addView(videoView);
        videoView.setVideoPath(videoPath);
        videoView.seekTo(currentTime);
        videoView.start();
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. Rotation metadata is read
     * only on API 17 and above, and 90 or 270 degrees swaps width and height. For example,
     * 1920x1080 on a 1080x2340 screen gives scale min(0.5625, 2.1667) = 0.5625, so 1080x607.
     * Missing or unparsable metadata falls back to filling the parent.
     */
    LayoutParams getVideoViewLayoutParams(String videoPath) {
        LayoutParams params;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if ((rotation == 90) || (rotation == 270)) {
                    int tmp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = tmp;
                }
            }
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);

            float scale = Math.min((float) size.x / videoWidth, (float) size.y / videoHeight);
            videoWidth = (int) (videoWidth * scale);
            videoHeight = (int) (videoHeight * scale);
            params = new LayoutParams(videoWidth, videoHeight);
        } catch (Exception e) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } finally {
            try {
                // Release sits in finally so the retriever is freed on both paths; a failure here
                // is only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * videoUrl wins when both keys exist, and only its first entry is played. For imageUrl,
     * currentPage indexes an array of maps whose localPath is shown. Each call appends a new child
     * view.
     */
    public void setSrc(ReadableMap src) {
        if (src.hasKey("videoUrl")) {
            ReadableArray videos = src.getArray("videoUrl");
            if (videos.size() > 0) {
                String videoPath = videos.getString(0);
                int currentTime = src.getInt("currentTime");
                this.initVideoView(videoPath, currentTime);
            }
        } else if (src.hasKey("imageUrl")) {
            ReadableArray images = src.getArray("imageUrl");
            if (images.size() > 0) {
                int currentPage = src.getInt("currentPage");
                String imagePath = images.getMap(currentPage).getString("localPath");
                this.initImageView(imagePath);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN emits the event, and it carries no payload.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ThemedReactContext reactContext = (ThemedReactContext) getContext();
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("quitFullView", null);
        }
        return super.onTouchEvent(event);
    }
}
