/*
 * Handles push notifications for the SDK: it registers device tokens, prompts for and tracks the
 * notification permission, and builds and posts notifications from a data map. A lazily created
 * singleton holds the permission and click listeners. Counters, permission state, seen
 * notification ids and the small-icon setting live in preferences through NotificationIdStore.
 * showNotification parses the map into a NotificationPayload and drops ids it has already seen. It
 * then builds the notification, attaches a tap intent to PlotlinePushActivity, creates the
 * channel, and chains optional Glide loads of the large icon and the big picture before
 * postNotification posts it and reports a "show" action. Registering a token or saving the icon
 * config also re-checks whether notifications are enabled and reports any change.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlineNotificationListener;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.NotificationIdStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Models.PlotlineNotificationConfig;
import so.plotline.insights.Models.NotificationPayload;
import so.plotline.insights.Network.PlotlineApiCalls;

public class PlotlinePush {

    public PlotlinePushPermissionListener pushPermissionListener = null;
    /**
     * Shared instance, created on first getInstance call; the static helpers reach the listener
     * fields through it rather than through their own state.
     */
    public static PlotlinePush instance;

    public static PlotlinePush getInstance(){
        if (instance == null) instance = new PlotlinePush();
        return instance;
    }

    /**
     * Receives the parsed customData when notifyNotificationClicked runs; while null, clicks are
     * parsed but go nowhere.
     */
    public PlotlineNotificationListener notificationClickListener;

    //////////////////// PUSH TOKEN REGISTRATION ////////////////////

    public static void setFcmToken(Context context, String pushToken) {
        // Only the FCM path also hands the token to the identity manager before registering it;
        // the Huawei path skips this step.
        Plotline.getInstance().getIdentityManager().setFcmToken(pushToken);
        PlotlinePush.getInstance().setPushToken(context, pushToken, "fcm");
    }

    public static void setHuaweiToken(Context context, String pushToken){
        PlotlinePush.getInstance().setPushToken(context, pushToken, "huawei");
    }

    /**
     * The type tag ("fcm" or "huawei") is sent with the token. The permission check runs right
     * after, so a change in notification state is reported alongside the token registration.
     */
    public void setPushToken(Context context, String pushToken, String pushTokenType){
        PlotlineApiCalls.registerPushToken(context, pushToken, pushTokenType);
        checkPushNotificationPermission(context);
    }

    //////////////////// PUSH PERMISSION PROMPT ////////////////////
    public static void requestPushPermission(Activity activity){
        // A null activity makes this a no-op, since both starting the activity and the transition
        // call need one.
        if (activity == null) return;
        Intent intent = new Intent(activity, PlotlinePushActivity.class);
        activity.overridePendingTransition(0,0);
        Bundle bundle = new Bundle();
        // The flag travels inside a nested Bundle under the extra "bundle", the same extra key
        // used by the notification tap intent. PlotlinePushActivity therefore tells the two cases
        // apart by the bundle's contents.
        bundle.putBoolean("requestPermission", true);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    public static void incrementPushPermissionCount(Context context) {
        try {
            // The count is stored as a string, with "0" when absent. Example: stored "2" is
            // parsed, incremented to 3, sent through identify and then saved as "3". A non-numeric
            // stored value throws NumberFormatException, which the catch below prints, leaving the
            // count unchanged.
            int pushPermissionCount = Integer.parseInt(NotificationIdStore.getPreference(context, "pushPermissionCount", "0"));
            Plotline.identify(new JSONObject().put("pushPermissionCount", ++pushPermissionCount));
            NotificationIdStore.savePreference(context, "pushPermissionCount", String.valueOf(pushPermissionCount));
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Overwrites the stored count outright instead of incrementing it. identify runs first, so if
     * building the JSON throws, nothing is saved.
     */
    public static void setPushPermissionCount(Context context, int count){
        try{
            Plotline.identify(new JSONObject().put("pushPermissionCount", count));
            NotificationIdStore.savePreference(context, "pushPermissionCount", String.valueOf(count));
        } catch(Exception e){e.printStackTrace();}
    }

    public static void setPlotlinePushPermissionListener(PlotlinePushPermissionListener listener) {
        PlotlinePush.getInstance().pushPermissionListener = listener;
    }

    /**
     * Although this is an instance method, it reads the field from the shared instance rather than
     * from this.
     */
    public PlotlinePushPermissionListener getPlotlinePushPermissionListener(){
        return PlotlinePush.getInstance().pushPermissionListener;
    }

    public static int getPlotlinePushPermissionCount(Context context){
        // Unlike incrementPushPermissionCount, this has no try block, so a non-numeric stored
        // value propagates as NumberFormatException to the caller.
        return Integer.parseInt(NotificationIdStore.getPreference(context, "pushPermissionCount", "0"));
    }

    public static void redirectToSettings(Activity activity){
        if(activity == null){
            return;
        }
        Intent intent = new Intent();
        // API 26 and above accept the documented package extra for the app's notification settings
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //for 26 and above
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //from 21 to 25
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // On API 21 to 25 the same settings action is read with the "app_package" and
            // "app_uid" extras instead.
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else { //below 21
            // Before API 21 there is no per-app notification screen, so the general app details
            // page is opened through a package: URI.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
    public static void checkPushNotificationPermission(Context context) {
        // Reflects the user's app-level notification switch, read through the compat helper so it
        // works across API levels.
        boolean isPermissionGranted = NotificationManagerCompat.from(context).areNotificationsEnabled();
        PlotlinePush.setPushPermissionGranted(context, isPermissionGranted);
    }

    public static void setPushPermissionGranted(Context context, boolean isPermissionGranted) {
        try {
            // Boolean.parseBoolean returns true only for "true" in any case, so a missing value
            // reads as false. The first check with notifications disabled therefore reports
            // nothing; only a move to or from true does.
            boolean oldPushPermissionGranted = Boolean.parseBoolean(NotificationIdStore.getPreference(context, "isPushPermissionGranted", ""));
            // Work happens only on a change: the new state is saved first, then sent through
            // identify and to the API, so repeated checks with the same state cost one preference
            // read.
            if (oldPushPermissionGranted != isPermissionGranted) {
                NotificationIdStore.savePreference(context, "isPushPermissionGranted", String.valueOf(isPermissionGranted));
                Plotline.identify(new JSONObject().put("isPushPermissionGranted", isPermissionGranted));
                PlotlineApiCalls.sendPushPermission(isPermissionGranted);
            }
        } catch (JSONException e){e.printStackTrace();}
    }

    //////////////////// SHOW NOTIFICATION ////////////////////
    
    public static boolean isPushPlotline(Map<String, String> data) {
        // A payload is built just to read its isPlotline flag, so callers can check whether a
        // message belongs to this SDK before calling showNotification.
        NotificationPayload pushPayload = new NotificationPayload(ButtonStyler.mapToJsonObject(data));
        return pushPayload.isPlotline;
    }

    public static void showNotification(Context context, final Map<String, String> data) {
        // Save notification if it is not already present
        final NotificationPayload pushPayload = new NotificationPayload(ButtonStyler.mapToJsonObject(data));
        List<String> saved = NotificationIdStore.getNotificationIds(context);
        // Deduplicates by notificationId. The id is recorded before the notification is built, so
        // a redelivery with the same id is skipped even if this attempt throws in the try block
        // below.
        if (!saved.isEmpty() && saved.contains(pushPayload.notificationId)) return;
        NotificationIdStore.saveNotificationId(context, pushPayload.notificationId);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            PlotlineNotificationConfig metaData = PlotlinePush.getInstance().loadNotificationConfig(context);
            int smallIconResource = R.drawable.ic_plotline_logo;
            if(metaData != null) {
                // A stored icon resource wins; a zero value keeps the bundled logo.
                // loadNotificationConfig returns null when nothing non-zero was stored, which
                // leads to the log below.
                smallIconResource = metaData.smallIcon == 0 ? smallIconResource : metaData.smallIcon;
            }else{
                Log.e("Plotline", "Push Notification Meta Data not set.");
            }
            // The channel id given here must match the channel created by
            // createNotificationChannel. Color.parseColor throws IllegalArgumentException on an
            // unparseable colour string, so such a payload ends in the catch below and no
            // notification is shown. The BigTextStyle may later be replaced by a BigPictureStyle.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, pushPayload.channelId)
                    .setContentTitle(pushPayload.title)
                    .setContentText(pushPayload.message)
                    .setSubText(pushPayload.subtitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(pushPayload.summary))
                    .setSmallIcon(smallIconResource)
                    .setColor(Color.parseColor(pushPayload.smallIconBackgroundColour))
                    .setPriority(toNotificationPriority(pushPayload.androidPriority))
                    .setAutoCancel(true);

            // The tap intent and channel are set up synchronously; posting itself happens later,
            // possibly inside Glide callbacks after this method has returned.
            attachContentIntent(context, builder, pushPayload);
            createNotificationChannel(context, pushPayload);
            loadLargeIconThenShow(context, builder, pushPayload, notificationManager);
        }catch(Exception e){
            // Failures are only logged through DebugHelper and never rethrown, so the push handler
            // that calls this keeps running.
            DebugHelper.log("Error scheduling notification: " + e.toString());
        }
    }

    /**
     * Show Huawei notification
     * @param context Context
     * @param data JSON string of data
     */
    public static void showHuaweiNotification(Context context, String data) {
        // The JSON string is flattened into the same string map that FCM delivers, then follows
        // the shared showNotification path.
        showNotification(context, ButtonStyler.parseStringMap(data));
    }

    public static void attachContentIntent(Context context, NotificationCompat.Builder builder, NotificationPayload pushPayload) {
        Intent intent = new Intent(context, PlotlinePushActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing PlotlinePushActivity at the top of the task
        // receives the tap through onNewIntent instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("bundle", buildExtrasBundle(pushPayload));
        // A random request code keeps each notification's PendingIntent distinct. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite an earlier notification's extras with
        // the latest payload.
        int requestCode = generateNotificationId();

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a PendingIntent must declare its mutability; this one is immutable
            // because its extras are fixed here.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                flags
        );
        builder.setContentIntent(contentIntent);
    }


    /**
     * Copies every payload field into string extras for PlotlinePushActivity to read back.
     * customData is carried as JSON text and parsed again by notifyNotificationClicked.
     */
    public static Bundle buildExtrasBundle(NotificationPayload pushPayload) {
        Bundle extras = new Bundle();
        extras.putBoolean("isPlotline", pushPayload.isPlotline);
        extras.putString("notificationId", pushPayload.notificationId);
        extras.putString("campaignId", pushPayload.campaignId);
        extras.putString("title", pushPayload.title);
        extras.putString("message", pushPayload.message);
        extras.putString("subtitle", pushPayload.subtitle);
        extras.putString("summary", pushPayload.summary);
        extras.putString("channelId", pushPayload.channelId);
        extras.putString("channelName", pushPayload.channelName);
        extras.putString("channelDescription", pushPayload.channelDescription);
        extras.putString("image", pushPayload.image);
        extras.putString("iconImage", pushPayload.iconImage);
        extras.putString("smallIconBackgroundColour", pushPayload.smallIconBackgroundColour);
        extras.putString("deepLink", pushPayload.deepLink);
        extras.putString("androidNotificationPriority", pushPayload.androidPriority);
        extras.putString("customData", pushPayload.customData.toString());
        return extras;
    }

    public static void createNotificationChannel(Context context, NotificationPayload pushPayload){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_HIGH lets the notification pop up on API 26 and above. Creating a channel
            // whose id already exists does not reset importance, so later payloads with the same
            // id reuse the first channel's behaviour.
            NotificationChannel channel = new NotificationChannel(pushPayload.channelId, pushPayload.channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(pushPayload.channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void loadLargeIconThenShow(final Context context,
                                              final NotificationCompat.Builder builder,
                                              final NotificationPayload pushPayload,
                                              final NotificationManager notificationManager){
        // An empty iconImage skips straight to the big-picture step. Otherwise Glide loads
        // asynchronously, and both success and failure continue to showBigPictureNotification, so
        // a broken icon URL never stops the notification.
        if (!pushPayload.iconImage.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(pushPayload.iconImage)
                    .into(
                            new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    builder.setLargeIcon(resource);
                                    showBigPictureNotification(context, builder, pushPayload, notificationManager);
                                }
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    showBigPictureNotification(context, builder, pushPayload, notificationManager);
                                }
                            });
        } else {
            loadBigPictureThenShow(context, builder, pushPayload, notificationManager);
        }
    }

    /**
     * Thin forwarder, so the icon callbacks and the no-icon path end in the same big-picture step.
     */
    public static void showBigPictureNotification(Context context,
                                             NotificationCompat.Builder builder,
                                             NotificationPayload pushPayload,
                                             NotificationManager notificationManager){
        loadBigPictureThenShow(context, builder, pushPayload, notificationManager);
    }

    public static void loadBigPictureThenShow(final Context context,
                                               final NotificationCompat.Builder builder,
                                               final NotificationPayload pushPayload,
                                               final NotificationManager notificationManager){
        // Same pattern as the icon step. On success the BigTextStyle set earlier is replaced with
        // a picture style that keeps the summary text. On failure, or with no image, the
        // notification is posted with the text style.
        if(!pushPayload.image.isEmpty()){
            Glide.with(context)
                    .asBitmap()
                    .load(pushPayload.image)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                                    @Nullable Transition<? super Bitmap> transition) {
                            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                                    .bigPicture(resource)
                                    .setSummaryText(pushPayload.summary);
                            builder.setStyle(style);
                            PlotlinePush.getInstance().postNotification(context, builder, pushPayload, notificationManager);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            PlotlinePush.getInstance().postNotification(context, builder, pushPayload, notificationManager);
                        }
                    });
        }else{
            PlotlinePush.getInstance().postNotification(context, builder, pushPayload, notificationManager);
        }
    }

    public static int generateNotificationId() {
        // Hashing a random UUID string yields any int, negatives included. It is called separately
        // for the request code and the notification id, so the two values are unrelated.
        return UUID.randomUUID().toString().hashCode();
    }

    public final void postNotification(Context context, NotificationCompat.Builder builder, NotificationPayload pushPayload, NotificationManager notificationManager){
        // Each post gets a fresh random id, so a new notification does not replace an earlier one
        // unless the ids happen to collide.
        notificationManager.notify(generateNotificationId(), builder.build());
        // The "show" report is sent only after notify has been called, whether or not the images
        // loaded.
        PlotlinePush.getInstance().trackNotificationShown(pushPayload.notificationId, pushPayload.campaignId, context);
    }

    public static int toNotificationPriority(String androidPriority) {
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        if (androidPriority == null) return priority;
        // Matching is case-insensitive. Example: "high" becomes PRIORITY_HIGH, while "urgent" or
        // "default" match no case and keep PRIORITY_DEFAULT.
        switch (androidPriority.toUpperCase()) {
            case "MAX":
                priority = NotificationCompat.PRIORITY_MAX;
                break;
            case "HIGH":
                priority = NotificationCompat.PRIORITY_HIGH;
                break;
            case "MIN":
                priority = NotificationCompat.PRIORITY_MIN;
                break;
            case "LOW":
                priority = NotificationCompat.PRIORITY_LOW;
                break;
        }
        return priority;
    }

    //////////////////// PLOTLINE NOTIFICATION CONFIG ////////////////////

    public static void setPlotlineNotificationMetaData(Context context, PlotlineNotificationConfig metaData) {
        // Only the small icon resource id is persisted, as a string, under the key that
        // loadNotificationConfig reads.
        NotificationIdStore.savePreference(context, "notificationSmallIcon", String.valueOf(metaData.smallIcon));
        checkPushNotificationPermission(context);
    }

    public final PlotlineNotificationConfig loadNotificationConfig(Context context) {
        String result = NotificationIdStore.getPreference(context, "notificationSmallIcon", "0");
        // The stored id is parsed back to an int. The default "0" means no icon was configured, so
        // callers receive null rather than a config.
        int smallIcon = Integer.parseInt(result);
        if (smallIcon != 0) {
            return new PlotlineNotificationConfig(smallIcon);
        }else{
            return null;
        }
    }
    
    /////////////////// PUSH CLICK AND DELIVERED TRACK /////////////////
    public final void trackNotificationShown(String notificationId, String campaignId, Context context) {
        PlotlineApiCalls.sendNotificationAction(context, notificationId, campaignId, "show");
    }

    ///////////////// CLICK LISTENER /////////////////
    public static void setPlotlineNotificationClickListener(PlotlineNotificationListener listener) {
        PlotlinePush.getInstance().notificationClickListener = listener;
    }

    /**
     * The extras are those built by buildExtrasBundle. The customData text is parsed before the
     * listener check, and malformed JSON is printed and swallowed, so the listener is not called.
     */
    public void notifyNotificationClicked(Bundle extras) {
        try {
            JSONObject customData = new JSONObject(extras.getString("customData"));
            if (notificationClickListener != null) notificationClickListener.onNotificationClickedPayloadReceived(customData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
