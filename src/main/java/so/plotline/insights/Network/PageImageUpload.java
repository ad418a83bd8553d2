/*
 * Runs the second step of a two-step image upload. Retrofit hands the backend's reply to
 * onResponse, which parses it and builds an OkHttp PUT carrying the file. It enqueues the PUT on
 * the secondary client's call factory, so the upload gets that client's longer write timeout. The
 * PUT's own callback arrives on an OkHttp thread, so a success is posted to the main looper before
 * the callback runs.
 */
package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes the reply to a page image upload request, {"data": {"uploadUrl", "pageImage"}}, PUTs the
 * local image file to uploadUrl and, once the upload succeeded, hands data (whose pageImage names
 * the stored image for registerPage) to the callback on the main thread. Failures are only logged.
 */
public class PageImageUpload implements Callback<ResponseBody> {

    public String imgFile;
    public ResultCallback callback;

    /**
     * callback may be null; a successful upload then ends with nothing further.
     */
    public PageImageUpload(String imgFile, ResultCallback callback) {
        this.imgFile = imgFile;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            // Retrofit leaves body null for a non-successful reply; only its error text is logged,
            // and no PUT is made.
            if (response.body() == null) {
                if (response.errorBody() != null) {
                    PlotlineApiCalls.logError("Page Image Upload API", response.errorBody().string());
                }
                return;
            }
            // Final so the PUT callback can post it later; a missing data or uploadUrl key throws
            // JSONException, which is caught below.
            final JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
            String uploadUrl = data.getString("uploadUrl");

            File file = new File(imgFile);
            // Guessed from the file extension, so "shot.jpg" gives "image/jpeg"; an unknown
            // extension falls back to PNG.
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            if (contentType == null) {
                contentType = "image/png";
            }
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .put(RequestBody.create(MediaType.parse(contentType), file))
                    .build();
            // Goes through raw OkHttp rather than PlotlineApi because uploadUrl is absolute and
            // takes none of the Plotline headers.
            ApiClient.getSecondaryRetrofit().callFactory().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    PlotlineApiCalls.logError("Page Image Upload", e.toString());
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response uploadResponse) {
                    boolean uploaded = uploadResponse.isSuccessful();
                    // Closed before branching so the connection is released on both paths; code()
                    // is still readable afterwards.
                    uploadResponse.close();
                    if (!uploaded) {
                        PlotlineApiCalls.logError("Page Image Upload", "HTTP " + uploadResponse.code());
                        return;
                    }
                    if (callback != null) {
                        // Posted because this OkHttp callback runs on a background thread, not the
                        // main thread.
                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(data));
                    }
                }
            });
        } catch (Exception e) {
            PlotlineApiCalls.logError("Page Image Upload API", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (t != null) {
            PlotlineApiCalls.logError("Page Image Upload API", t.toString());
        }
    }
}
