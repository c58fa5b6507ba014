/*
 * Registers `ZoomImageView` with React Native under the name "ZoomImageView", maps four props to
 * its setters, and turns its tap and scale callbacks into the direct events `onSingleTap` and
 * `onScaleChange`. Children added from React are placed after the internal image view by shifting
 * each index up by one. As a result, JavaScript sees only its own children.
 */
package com.teldelin.ZoomImageView;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

import javax.annotation.Nullable;

public class ZoomImageViewManager extends ViewGroupManager<ZoomImageView> {
    @Override
    public String getName() {
        return "ZoomImageView";
    }

    @Override
    protected ZoomImageView createViewInstance(ThemedReactContext reactContext) {
        // Each React component gets its own view, which builds its own inner `PhotoDraweeView`.
        return new ZoomImageView(reactContext);
    }

    @ReactProp(name = "minimumZoomScale")
    public void setMinimumZoomScale(ZoomImageView view, float minimumZoomScale) {
        view.setMinimumZoomScale(minimumZoomScale);
    }

    @ReactProp(name = "maximumZoomScale")
    public void setMaximumZoomScale(ZoomImageView view, float maximumZoomScale) {
        view.setMaximumZoomScale(maximumZoomScale);
    }


    @ReactProp(name = "imagePath")
    public void setImagePath(ZoomImageView view, String imagePath) {
        view.setImagePath(imagePath);
    }

    @ReactProp(name = "resizeMode")
    public void setResizeMode(ZoomImageView view, String resizeMode) {
        // Forwarded to the view, whose `setResizeMode` body is empty.
        view.setResizeMode(resizeMode);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps each native event name to the JavaScript prop that receives it; here both use the
        // same string.
        return MapBuilder.<String, Object>builder()
                .put(OnSingleTapEvent.EVENT_NAME, MapBuilder.of("registrationName", "onSingleTap"))
                .put(OnScaleChangeEvent.EVENT_NAME, MapBuilder.of("registrationName", "onScaleChange"))
                .build();
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, final ZoomImageView view) {
        // The dispatcher queues events for delivery to JavaScript. Both listeners below capture it
        // and the view.
        final EventDispatcher dispatcher = reactContext.getNativeModule(UIManagerModule.class)
                .getEventDispatcher();
                view.setOnSingleTapListener(new ZoomImageView.onSingleTapListener() {
                    @Override
                    public void onSingleTap() {
                        // The view's id is its React tag, which routes the event to the matching
                        // JavaScript component.
                        Event<OnSingleTapEvent> event = new OnSingleTapEvent(view.getId(), SystemClock.nanoTime());
                        dispatcher.dispatchEvent(event);
                    }
                });
        view.setOnScaleChangeListener(new ZoomImageView.onScaleChangeListener() {
            @Override
            public void onScaleChange(float scale) {
                // Carries the scale after the view has snapped values near 1 to exactly 1.
                Event<OnScaleChangeEvent> event = new OnScaleChangeEvent(view.getId(), SystemClock.nanoTime(), scale);
                dispatcher.dispatchEvent(event);
            }
        });
    }



    @Override
    public void addView(ZoomImageView parent, View child, int index) {
        // React index 0 becomes native index 1, just after the `PhotoDraweeView` at index 0.
        parent.addView(child, index + 1);
    }

    @Override
    public int getChildCount(ZoomImageView parent) {
        // The inner view is excluded; with no React children this returns 0.
        return parent.getChildCount() - 1;
    }

    @Override
    public View getChildAt(ZoomImageView parent, int index) {
        // Uses the same +1 offset as `addView`, so React index 1 reads native child 2.
        return parent.getChildAt(index + 1);
    }

    @Override
    public void removeViewAt(ZoomImageView parent, int index) {
        // The offset keeps React from ever removing the internal image view at index 0.
        parent.removeViewAt(index + 1);
    }

    /**
     * Tap event with no payload; JavaScript receives it with a null body.
     */
    static class OnSingleTapEvent extends Event<OnSingleTapEvent> {
        public final static String EVENT_NAME = "onSingleTap";

        protected OnSingleTapEvent(int viewTag, long timestampMs) {
            super(viewTag, timestampMs);
        }

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
        }
    }

    static class OnScaleChangeEvent extends Event<OnScaleChangeEvent> {
        public final static String EVENT_NAME = "onScaleChange";
        /**
         * Scale captured when the event is created and sent unchanged on dispatch.
         */
        private float mScale;
        protected OnScaleChangeEvent(int viewTag, long timestampMs, float scale) {
            super(viewTag, timestampMs);
            this.mScale = scale;
        }

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            WritableMap map = Arguments.createMap();
            // The float is widened to a double for the map, so 1.5 arrives in JavaScript as 1.5.
            map.putDouble("scale", this.mScale);
            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), map);
        }
    }


}
