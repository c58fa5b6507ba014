// Stand-in for com.yqritc:android-scalablevideoview 1.0.1's ScalableType (not served): the types
// react-native-video 0.8.0 uses.
package com.yqritc.scalablevideoview;

public enum ScalableType {
    LEFT_TOP,
    FIT_XY,
    FIT_CENTER,
    CENTER_CROP
}
