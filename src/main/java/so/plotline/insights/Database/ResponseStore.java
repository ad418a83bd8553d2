package so.plotline.insights.Database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.concurrent.FutureTask;

import so.plotline.insights.Network.ResultCallback;
import so.plotline.insights.Plotline;

/**
 * Keeps the last init reply in init_data and hands the reply to use to the init callback on the
 * main thread. A reply with "data" is stored, with its data.ttl, and handed on; a reply without it
 * means the backend found the saved reply sent with the request still current, so that one is
 * handed on again and its time renewed. Run it through TaskRunner.
 */
public class ResponseStore implements Runnable {

    public String oldResponseBody;
    public JSONObject response;
    public ResultCallback callback;

    public ResponseStore(String oldResponseBody, JSONObject response, ResultCallback callback) {
        this.oldResponseBody = oldResponseBody;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject result = null;
        try {
            String responseBody;
            if (response.has("data")) {
                result = response;
                responseBody = response.toString();
            } else if (oldResponseBody != null) {
                result = new JSONObject(oldResponseBody);
                responseBody = oldResponseBody;
            } else {
                return;
            }
            SavedResponse savedResponse = new SavedResponse();
            savedResponse.responseBody = responseBody;
            savedResponse.ttl = result.getJSONObject("data").optLong("ttl", 0);
            savedResponse.lastInitTime = System.currentTimeMillis();
            UserDatabase db = Plotline.getInstance().getDb();
            if (db != null) {
                db.runInTransaction(() -> {
                    db.savedResponseDao().deleteAll();
                    db.savedResponseDao().insert(savedResponse);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null || callback == null) return;
        final JSONObject finalResult = result;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(finalResult));
    }

    /**
     * The saved init reply while its ttl (seconds) has not run out since it was received, else
     * null. Room does not read on the main thread, so the read runs on its query executor and is
     * waited for here.
     */
    public static SavedResponse getSavedResponse() {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null) return null;
            FutureTask<SavedResponse> read = new FutureTask<>(() -> db.savedResponseDao().getLatest());
            db.getQueryExecutor().execute(read);
            SavedResponse savedResponse = read.get();
            if (savedResponse == null || savedResponse.ttl == null || savedResponse.lastInitTime == null) {
                return null;
            }
            if (System.currentTimeMillis() - savedResponse.lastInitTime > savedResponse.ttl * 1000) {
                return null;
            }
            return savedResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
