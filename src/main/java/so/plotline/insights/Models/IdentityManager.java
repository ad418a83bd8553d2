package so.plotline.insights.Models;

import android.content.Context;

import java.util.UUID;

import so.plotline.insights.Database.NotificationIdStore;

/**
 * Who the SDK speaks for. The device id is created once and kept in the preferences; the ref id
 * is the user id the host app gave (empty for an anonymous user) and is kept until logout; the
 * user id is the ref id, or the device id for an anonymous user.
 */
public class IdentityManager {
    public String userId = "";
    public String deviceId = "";
    public String refId = "";
    public String fcmToken = "";

    /**
     * Loads the stored identity; with a null context only an in-memory device id is made.
     */
    public void init(Context context) {
        // The device id is looked up or created only once per instance. Later calls keep the id
        // already in memory.
        if (deviceId.isEmpty()) {
            deviceId = NotificationIdStore.getPreference(context, "deviceId", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                // Saved at once, so the next launch reads this id back instead of making a new
                // one.
                NotificationIdStore.savePreference(context, "deviceId", deviceId);
            }
        }
        // A ref id already in memory wins over the stored one.
        if (refId.isEmpty()) {
            refId = NotificationIdStore.getPreference(context, "refId", "");
        }
        // userId is derived from refId and deviceId, so every change to refId must recompute it.
        userId = refId.isEmpty() ? deviceId : refId;
    }

    /**
     * Loads the stored identity and, when the host app gave a user id, makes it the current user.
     * An empty id keeps the user stored from an earlier session.
     */
    public void initialize(Context context, String sUserId) {
        init(context);
        if (sUserId != null && !sUserId.isEmpty()) {
            refId = sUserId;
            NotificationIdStore.savePreference(context, "refId", refId);
        }
        // Recomputed because refId may have just changed after init derived userId.
        userId = refId.isEmpty() ? deviceId : refId;
    }

    /**
     * Forgets the user (logout); the device id stays, so the next user starts anonymous.
     */
    public void clearIdentity(Context context) {
        refId = "";
        NotificationIdStore.savePreference(context, "refId", "");
        userId = deviceId;
    }

    /**
     * Compares against the derived id, so for an anonymous user it is the device id that matches.
     * A null argument gives false.
     */
    public boolean isCurrentUser(String sUserId) {
        return userId.equals(sUserId);
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRefId() {
        return refId;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
