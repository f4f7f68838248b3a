/*
 * Turns each incoming push message into a system notification. The received intent is redirected
 * to the push library's PushActivity, tagged with the server's message id, and attached as the tap
 * action of a notification that shows the message text under the app name.
 */
package at.torlabex.mobile.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import at.torlabex.android.R;

import com.mitevex.pushapps.PushActivity;
import com.mitevex.pushapps.PushAppsMessageInterface;
import com.mitevex.pushapps.PushManager;

class PushAppsMessageBuilder implements PushAppsMessageInterface {
    @Override
    public void onMessage(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        Log.d("PushManager.onMessage", extras.toString());

        // Open the message through the push-apps activity
        intent.setClass(context, PushActivity.class);
        // Copies the server id from the "Id" extra into "notificationId" for PushActivity; when
        // the extra is missing, null is copied.
        String serverNotificationId = extras.getString("Id");
        intent.putExtra("notificationId", serverNotificationId);
        String msg = intent.getStringExtra(PushManager.NOTIFICATION_MESSAGE_KEY);

        // All default sound, vibration and lights are used, and the notification is removed when
        // tapped. A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
        // extras are replaced by those of the latest message.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg).setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(context, 3554, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The notification category is set only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }
        mBuilder.build();

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is fixed, each new push replaces the notification already shown rather
        // than adding another.
        int pushNotificationId = 2183;

        mNotificationManager.notify(pushNotificationId, mBuilder.build());
    }
}
