// Stand-in for the Adobe Creative SDK's analytics tracker (not served anywhere; its server is outside): tagged
// events go to the log.
package com.adobe.creativesdk.aviary.internal.tracking;

import android.content.Context;
import android.util.Log;

public class AdobeImageAnalyticsTracker {
    private static AdobeImageAnalyticsTracker sInstance;

    public static synchronized AdobeImageAnalyticsTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdobeImageAnalyticsTracker();
        }
        return sInstance;
    }

    public void tagEvent(String event) {
        Log.i("AdobeImageAnalytics", event);
    }
}
