/*
 * Posts a missed-call notification when the reminder alarm set by the incoming-call screen fires.
 * It uses the caller name, avatar file path and call time carried in the broadcast extras. Because
 * the notification id is fixed, each new reminder replaces the one still shown.
 */
package com.teldelin.webRtc.AppRtc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.teldelin.R;

public class CallRemindReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 666;

    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification(context, intent);
    }

    private void showNotification(Context context, Intent intent) {
        String avatar = intent.getStringExtra("avatar");
        String userName = intent.getStringExtra("userName");
        // A missing when extra falls back to the current time.
        long when = intent.getLongExtra("when", System.currentTimeMillis( ));

        Bitmap icon_Large;
        // The avatar extra is treated as a file path; null or the "default_avatar" marker uses the
        // bundled default image instead.
        if (avatar != null && !avatar.equals("default_avatar")) {
            icon_Large = BitmapFactory.decodeFile(avatar);
        } else {
            icon_Large = BitmapFactory.decodeResource(context.getResources( ), R.drawable.default_avatar);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(context);
        builder.setLargeIcon(icon_Large)
                .setContentTitle(userName)
                .setContentText("未接来电")
                .setTicker("未接来电提醒")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setWhen(when);

        // From Lollipop on, a dedicated small icon and a red accent colour are used; older
        // versions use the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(0xffff0000)
                    .setSmallIcon(R.drawable.small_icon_teldelin);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Notification notification = builder.build( );

        manager.notify(NOTIFICATION_ID, notification);
    }
}
