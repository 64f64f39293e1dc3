/*
 * Turns a push payload string into a PushInfo and acts on its url. dealWithPushContent runs on the
 * main handler. It parses the JSON, routes nacidentity URLs by host plus path, and then always
 * sends a local broadcast "action_deal_with_push" carrying the PushInfo. The admin-notify path
 * sets hasEworkAdminNotify and shows a notification. The startApp path with action fastauth opens
 * AuthPage while the app is in the foreground and shows a notification otherwise. A notification's
 * id comes from the digits of the push id, so pushes with the same id replace each other.
 */
package com.zenletra.authclient.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zenletra.authclient.AuthPage;
import com.zenletra.authclient.R;
import com.zenletra.authclient.util.MainHandler;
import com.zenletra.authclient.util.Utils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushCenter {

    /**
     * Set to true only by parseEworkAdminNotify and cleared only through the public setter.
     */
    private boolean hasEworkAdminNotify = false;

    private PushCenter() {
    }

    public boolean isHasEworkAdminNotify() {
        return hasEworkAdminNotify;
    }

    public void setHasEworkAdminNotify(boolean hasEworkAdminNotify) {
        this.hasEworkAdminNotify = hasEworkAdminNotify;
    }

    public static PushCenter getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final PushCenter instance = new PushCenter();
    }

    /**
     * Posting to the main handler makes the activity start, the notification and the broadcast all
     * run on the main thread.
     */
    public void dealWithPushContent(final Context context, final String pushContent) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                Intent data = new Intent("action_deal_with_push");
                // parsePushContent never returns null, so reading pushInfo.url cannot throw. On
                // bad JSON the string fields stay null and silent stays false.
                PushInfo pushInfo = parsePushContent(pushContent);
                // Routing runs before the broadcast is sent, and the broadcast goes out whatever
                // the route was.
                parseUrl(context,pushInfo,pushContent,pushInfo.url);
                data.putExtra("pushContent", pushInfo);
                localBroadcastManager.sendBroadcast(data);
            }
        });
    }

    private void parseUrl(Context context, PushInfo pushInfo,String pushContent, String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("nacidentity".equalsIgnoreCase(scheme)) {
                String path = uri.getHost() + uri.getPath();
                if ("op_exc/ework/admin/notify".equalsIgnoreCase(path)) {
                    parseEworkAdminNotify(context, pushInfo,pushContent,uri);
                } else if ("platformapi/startApp".equalsIgnoreCase(path)) {
                    parseStartApp(context,pushInfo,pushContent,uri);
                }

            }
        }
    }

    private void parseStartApp(Context context,PushInfo pushInfo, String pushContent,Uri uri) {
        if(uri == null || context == null) return;

        // A missing action, or any action other than fastauth, does nothing.
        String action = uri.getQueryParameter("action");
        if ("fastauth".equalsIgnoreCase(action)) {
            if (Utils.isAppOnForeground(context)) {
                Intent pushAuthIntent = new Intent(context, AuthPage.class);
                pushAuthIntent.putExtra("auth_page_content", pushContent);
                // Starting an activity from a non-Activity context, such as the Application passed
                // in by LongLinkManager, needs a new task.
                if (!(context instanceof Activity)) {
                    /**
                     * This flag is used to create a new task and launch an activity into it.
                     */
                    pushAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(pushAuthIntent);
            } else {
                showNotification(context, pushInfo, pushContent);
            }
        }
    }

    private void parseEworkAdminNotify(Context context, PushInfo pushInfo,String pushContent,Uri uri) {
        if (null != uri) {
            String num = uri.getQueryParameter("num");
            String redirectUrl = uri.getQueryParameter("redirecturl");

            // The flag is set even when showNotification shows nothing because both title and
            // content are empty.
            setHasEworkAdminNotify(true);
            showNotification(context, pushInfo,pushContent);
        }
    }

    /**
     * Fields are filled in order, so a failure partway keeps the fields already set. silent keeps
     * its default false unless the key is present.
     */
    public PushInfo parsePushContent(String pushContent) {
        PushInfo pushInfo = new PushInfo();
        try {
            JSONObject json = JSONObject.parseObject(pushContent);
            pushInfo.id = json.getString("id");
            pushInfo.title = json.getString("title");
            pushInfo.content = json.getString("content");
            pushInfo.url = json.getString("url");
            if (json.containsKey("silent")) {
                pushInfo.silent = json.getBoolean("silent");
            }
        } catch (Throwable e) {
        }

        return pushInfo;
    }

    private void showNotification(Context context, PushInfo pushInfo,String pushContent) {
        // Nothing is shown unless there is a context, a PushInfo, and a title or content that is
        // not empty.
        if (context != null && pushInfo != null && (!TextUtils.isEmpty(pushInfo.title) || !TextUtils.isEmpty(pushInfo.content))) {
            // The bundled icon is used only when the package lookup fails; otherwise the
            // application's own icon is used.
            int iconId = R.drawable.app_icon;
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo applicationInfo =
                        pm.getApplicationInfo(context.getPackageName(),
                                // 获取应用节点信息
                                PackageManager.GET_META_DATA);
                iconId = applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Notification.Builder builder = new Notification.Builder(context);

            // Tapping the notification opens the push url as a VIEW intent limited to this app's
            // package. It carries the raw payload under the same extra key that the AuthPage route
            // uses.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(pushInfo.url));
            intent.setPackage(context.getPackageName());
            intent.putExtra("auth_page_content", pushContent);
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and pushContent; a push with the same id updates its extras.
            int notificationId = getNotificationId(pushInfo.id);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setTicker("绿伞身份有一条通知").setSmallIcon(iconId).setContentTitle(pushInfo.title).setContentText(pushInfo.content).setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // This channel id must match the channel created below, or the notification would have
            // no valid channel on Android O and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("my_channel_01");
            }

            Notification notification = builder.build();
            // Assigning flags replaces whatever the builder set, leaving only auto-cancel. Sound
            // and lights are added to the existing defaults.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on every call. Android keeps an existing channel with the
            // same id, so repeating this is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel("my_channel_01", "default", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }

            // The tag "default" together with the id identifies the notification, so a later push
            // with the same id replaces the earlier one.
            notificationManager.notify("default", notificationId, notification);
        }
    }

    /**
     * Takes the first run of digits in id, keeps at most its last 9 digits and parses them. For
     * example, "ab12345678901cd" yields "12345678901", then "345678901", then 345678901. Nine
     * digits always fit in an int. An empty id, or one with no digits, gives 0, so all such pushes
     * share id 0.
     */
    private int getNotificationId(String id) {
        int notificationId = 0;
        if (!TextUtils.isEmpty(id)) {
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(id);
            if (!matcher.find()) {
                return notificationId;
            }
            // 取出id里的数字 截取后9位
            String idStr = matcher.group();
            String idLastStr = idStr;
            if (!TextUtils.isEmpty(idStr) && idStr.length() > 9) {
                idLastStr = idStr.substring(idStr.length() - 9);
            }
            try {
                notificationId = Integer.parseInt(idLastStr);
            } catch (Throwable e) {
            }
        }

        return notificationId;
    }

    /**
     * The parsed push that is sent as the Serializable extra "pushContent". Fields missing from
     * the JSON stay null, and silent stays false.
     */
    public class PushInfo implements Serializable {
        public String id;
        public boolean silent;
        public String title;
        public String content;
        public String url;

        public PushInfo() {
        }

        public String toString() {
            return "PushInfo{id='" + this.id + '\'' + ", silent=" + this.silent + ", title='" + this.title + '\'' + ", content='" + this.content + '\'' + ", url='" + this.url + '\'' + '}';
        }
    }
}
