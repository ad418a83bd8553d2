/*
 * Declares the backend routes as Retrofit POST methods on the client from ApiClient. Each returns
 * the raw ResponseBody unparsed, so every caller reads and parses the JSON itself. The String body
 * is sent as it is through ApiClient's converter.
 */
package so.plotline.insights.Network;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The backend's endpoints. Every call carries the headers from PlotlineApiCalls.buildHeaders and a
 * JSON body as text; paths are relative to the endpoint set on Plotline.
 */
public interface PlotlineApi {

    @POST("init")
    Call<ResponseBody> init(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("register-event")
    Call<ResponseBody> trackEvent(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("attributes")
    Call<ResponseBody> sendUserAttributes(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("study-answer")
    Call<ResponseBody> sendStudyAnswer(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Adds a test-user-token header on top of the shared headers, and Retrofit leaves that header
     * out when the token is null. The reply goes to PageImageUpload, which PUTs the image and
     * passes pageImage on for registerPage.
     */
    @POST("page-image")
    Call<ResponseBody> requestPageImageUpload(@HeaderMap Map<String, String> headers, @Header("test-user-token") String testUserToken, @Body String body);

    @POST("page")
    Call<ResponseBody> registerPage(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("trigger")
    Call<ResponseBody> sendTriggerEvent(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("flow-action")
    Call<ResponseBody> sendFlowAction(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("events-data")
    Call<ResponseBody> sendEventsData(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("push-token")
    Call<ResponseBody> registerPushToken(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("push-permission")
    Call<ResponseBody> sendPushPermission(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("notification-action")
    Call<ResponseBody> sendNotificationAction(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Like requestPageImageUpload it belongs to the test-user calls, but the token travels only in
     * the header map and the body here.
     */
    @POST("remove-page-capture-user")
    Call<ResponseBody> removePageCaptureUser(@HeaderMap Map<String, String> headers, @Body String body);
}
