/*
 * Tests of PlotlinePush against the stub backend and Robolectric's notification and activity
 * shadows. Showing a Plotline payload posts one notification per notificationId and reports a
 * "show" action. Tapping it goes through PlotlinePushActivity, which reports "click", gives
 * customData to the click listener, opens the deep link and finishes. FCM tokens are registered
 * once per token and user, and a permission request prompts, counts the prompt and informs the
 * listener. setUp resets the push singleton and gives the host a version name before init, since
 * every test depends on actions being sent.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubBackend;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.NotificationIdStore;
import so.plotline.insights.Models.NotificationPayload;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Harness h;
    /**
     * The application context shared by the shadows, preferences and push calls in these tests.
     */
    private final Application app = Harness.app();

    @Before
    public void setUp() throws Exception {
        // Cleared so each test builds its push state afresh instead of reusing one from an earlier
        // test.
        PlotlinePush.instance = null;
        h = Harness.start(null);
        // The host app has a version name; notification actions are only sent with one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        h.init("user-1");
    }

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /**
     * isPlotline "true" is what isPushPlotline checks; customData is a JSON string whose coupon
     * value reaches the click listener in the tap test.
     */
    private static Map<String, String> payload(String notificationId) {
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        data.put("notificationId", notificationId);
        data.put("campaignId", "camp-1");
        data.put("title", "Sale today");
        data.put("message", "Half price on shoes");
        data.put("customData", "{\"coupon\":\"SHOE50\"}");
        return data;
    }

    /**
     * The shadow records every posted notification, so tests can count and inspect them.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification actions received, as "notificationId/actionType". */
    private List<String> actions() {
        // Entries look like "n-1/show"; optString gives "" for a missing field rather than
        // throwing.
        List<String> actions = new ArrayList<>();
        for (JSONObject a : h.backend.received(StubBackend.NOTIFICATION_ACTION)) {
            actions.add(a.optString("notificationId") + "/" + a.optString("actionType"));
        }
        return actions;
    }

    @Test
    public void showNotificationPostsOncePerNotificationIdAndReportsShow() {
        assertTrue(PlotlinePush.isPushPlotline(payload("n-1")));
        PlotlinePush.showNotification(app, payload("n-1"));
        Harness.waitFor("show reported", () -> actions().contains("n-1/show"));
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Sale today", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price on shoes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The payload names no channel, so the notification uses the default channel, and the next
        // line checks that this channel was also created.
        assertEquals(NotificationPayload.DEFAULT_CHANNEL_ID, n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationPayload.DEFAULT_CHANNEL_ID));
        assertEquals("camp-1", h.backend.received(StubBackend.NOTIFICATION_ACTION).get(0).optString("campaignId"));

        // Showing the same notificationId again posts nothing and reports nothing; a fixed settle
        // is used because the test is checking for absence.
        PlotlinePush.showNotification(app, payload("n-1"));
        Harness.settle(300);
        assertEquals(1, notifications().size());
        assertEquals(1, actions().size());

        // The Huawei variant takes the payload as a JSON string (single quotes are accepted by
        // org.json). Its id n-h is new, so the notification count goes from 1 to 2.
        PlotlinePush.showHuaweiNotification(app, "{'isPlotline':'true','notificationId':'n-h','title':'Hello'}");
        Harness.waitFor("huawei show reported", () -> actions().contains("n-h/show"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void tappingTheNotificationReportsTheClickAndHandsOverCustomData() throws Exception {
        AtomicReference<JSONObject> clicked = new AtomicReference<>();
        PlotlinePush.setPlotlineNotificationClickListener(clicked::set);
        Map<String, String> data = payload("n-2");
        data.put("deepLink", "shop://offers");
        PlotlinePush.showNotification(app, data);
        Harness.waitFor("notification", () -> notifications().size() == 1);

        // The content intent is a PendingIntent; its saved Intent shows the tap is routed to
        // PlotlinePushActivity.
        Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(PlotlinePushActivity.class.getName(), tap.getComponent().getClassName());
        // The activity is launched by hand with the tap intent; creating it is what reports the
        // click, calls the listener, starts the deep link and finishes.
        PlotlinePushActivity activity = Robolectric.buildActivity(PlotlinePushActivity.class, tap).setup().get();
        Harness.waitFor("click reported", () -> actions().contains("n-2/click"));
        assertEquals("SHOE50", clicked.get().getString("coupon"));
        // The deepLink value becomes the data of the activity started next.
        assertEquals("shop://offers", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setFcmTokenRegistersTheTokenOnceAndSyncsThePermission() {
        PlotlinePush.setFcmToken(app, "tok-1");
        // The token is kept in the "fcmToken" preference, so a repeat call can be compared with
        // it.
        Harness.waitFor("token saved", () -> NotificationIdStore.getPreference(app, "fcmToken", "").equals("tok-1"));
        PlotlinePush.setFcmToken(app, "tok-1");
        Harness.settle(300);
        // Two calls with the same token and user send only one registration.
        assertEquals(1, h.backend.requests(StubBackend.PUSH_TOKEN).size());
        // The stub keys registered tokens by device id and provider, here "fcm".
        assertEquals("tok-1", h.backend.pushToken(Plotline.getInstance().getIdentityManager().getDeviceId(), "fcm"));
        Plotline.logout(app); // another user on this device: the same token is registered for them
        PlotlinePush.setFcmToken(app, "tok-1");
        // After logout the user differs, so the same token makes a second request: 1 plus 1 gives
        // 2.
        Harness.waitFor("token sent again", () -> h.backend.requests(StubBackend.PUSH_TOKEN).size() == 2);
        // The permission state goes out once across the three calls, as granted here.
        Harness.waitFor("permission sent", () -> h.backend.received(StubBackend.PUSH_PERMISSION).size() == 1);
        assertTrue(h.backend.received(StubBackend.PUSH_PERMISSION).get(0).optBoolean("granted"));
    }

    @Test
    public void requestPushPermissionPromptsCountsAndTellsTheListener() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        PlotlinePush.setPlotlinePushPermissionListener(result::set);
        // The request does not prompt from the host; it starts PlotlinePushActivity, which the
        // test builds from the started intent.
        PlotlinePush.requestPushPermission(h.host);
        Intent started = shadowOf(h.host).getNextStartedActivity();
        PlotlinePushActivity activity = Robolectric.buildActivity(PlotlinePushActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The prompt is counted locally as soon as it is shown, before any answer.
        assertEquals(1, PlotlinePush.getPlotlinePushPermissionCount(app));

        // The permission is granted before the result arrives, so a later check of the permission
        // agrees with the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, result.get());
        assertTrue(activity.isFinishing());
        // The count is also sent as the user attribute pushPermissionCount.
        Harness.waitFor("count sent", () -> h.backend.userAttributes("user-1") != null
                && h.backend.userAttributes("user-1").optInt("pushPermissionCount") == 1);

        // Already allowed: no prompt, the listener is told at once and nothing is counted.
        result.set(null);
        PlotlinePush.requestPushPermission(h.host);
        // The activity is still started, but it requests nothing when the permission is already
        // held.
        PlotlinePushActivity again = Robolectric.buildActivity(PlotlinePushActivity.class, shadowOf(h.host).getNextStartedActivity()).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(Boolean.TRUE, result.get());
        assertEquals(1, PlotlinePush.getPlotlinePushPermissionCount(app));
    }
}
