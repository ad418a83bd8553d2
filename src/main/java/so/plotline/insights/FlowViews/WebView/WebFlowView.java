/*
 * Builds a WebView that shows a flow step's web content and turns clicks reported by page scripts
 * into flow actions. The constructor enables JavaScript, installs a Chrome client for full-screen
 * video and a bridge object, then starts loading the content. A bridge call goes through
 * WebViewListener to dispatchAction, which posts it to the UI thread and hands it to the
 * FlowActionListener set through setActionListener. ChromeClient shows full-screen video in a
 * separate dialog, saving the activity's system UI flags and requested orientation when it opens
 * the dialog and restoring them when it closes.
 */
package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.R;
import so.plotline.insights.Track;

public class WebFlowView extends WebView {

    public FlowManager.FlowActionListener listener;
    /**
     * ChromeClient reads and changes this activity for full-screen video, so it must be non-null
     * by the time a page asks for full screen.
     */
    public Activity activity;
    public ChromeClient chromeClient;

    @SuppressLint("SetJavaScriptEnabled")
    public WebFlowView(@NonNull Context context, Layout webViewLayout) {

        super(context);

        this.activity = Track.findActivity(context);

        // JavaScript must be on for pages to call the bridge, and DOM storage lets pages use
        // localStorage.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);

        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version check;
        // with false, page media can start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        chromeClient = new ChromeClient();

        // Lets page scripts open windows without a user gesture.
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        this.setWebChromeClient(chromeClient);

        // Page scripts reach the bridge as the global "Plotline", for example
        // Plotline.onClick(...). It is added before the load starts so the first page has it.
        this.addJavascriptInterface(new JsBridge(context, new WebViewListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
                dispatchAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
            }
        }), "Plotline");

        // The test is a plain, case-sensitive substring match. "<html><body>Hi</body></html>"
        // loads as inline HTML with a null base URL, while a plain address, or markup written as
        // "<HTML>...</HTML>", goes to loadUrl.
        if (webViewLayout.value.contains("<html>") && webViewLayout.value.contains("</html>")) {
            this.loadDataWithBaseURL(null, webViewLayout.value, "text/html", "UTF-8", null);
        } else {
            this.loadUrl(webViewLayout.value);
        }
    }

    public class JsBridge {
        public Context context;
        public WebViewListener listener;

        public JsBridge(Context context, WebViewListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @JavascriptInterface
        public void onClick(String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
            try {
                if (this.listener != null) {
                    // The step id is read from FlowManager at click time, not when the view was
                    // built, and the primitive booleans are boxed to fit WebViewListener.
                    this.listener.onAction(FlowManager.getCurrentStepId(), action, effect, target, platform, requireDismiss, isDismissed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface WebViewListener {
        void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed);
    }

    /**
     * dialog, customView and customViewCallback are set together in onShowCustomView and cleared
     * in onHideCustomView. savedUiVisibility and savedOrientation hold the activity's state from
     * before the dialog opened.
     */
    public class ChromeClient extends WebChromeClient {
        public final WebFlowView webView;

        public View customView;
        public AlertDialog dialog;
        public int savedUiVisibility;
        public int savedOrientation;
        public WebChromeClient.CustomViewCallback customViewCallback;

        public ChromeClient() {
            this.webView = WebFlowView.this;
        }

        /**
         * Replaces the default poster drawn before a video starts with a blank 10x10 ARGB bitmap.
         */
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        public void onHideCustomView() {
            try {
                // The dialog is dismissed first, then the saved flags and orientation are
                // restored, then WebView is told through the stored callback that its view is
                // hidden. customView is cleared last, so a later show request takes the opening
                // branch.
                if (this.dialog != null) {
                    this.dialog.dismiss();
                    this.dialog = null;
                }

                webView.activity.getWindow().getDecorView().setSystemUiVisibility(this.savedUiVisibility);
                webView.activity.setRequestedOrientation(this.savedOrientation);
                customViewCallback.onCustomViewHidden();
                this.customView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                // A second show request while one is active hides the current view and does not
                // show the new one; the new view's callback is told it is hidden.
                if (this.customView != null) {
                    this.onHideCustomView();
                    callback.onCustomViewHidden();
                } else {
                    this.customView = view;
                    // Both values are saved before anything changes, so onHideCustomView can put
                    // them back.
                    this.savedUiVisibility = webView.activity.getWindow().getDecorView().getSystemUiVisibility();
                    this.savedOrientation = webView.activity.getRequestedOrientation();
                    this.customViewCallback = callback;
                    AlertDialog.Builder builder = new AlertDialog.Builder(webView.activity, R.style.FullScreenDialogStyle);
                    // A non-cancelable dialog ignores the back key and outside touches, so closing
                    // goes through onHideCustomView, which also restores state.
                    builder.setCancelable(false);
                    this.dialog = builder.create();
                    ((FrameLayout) dialog.getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    Window dialogWindow = this.dialog.getWindow();
                    if (dialogWindow != null) {
                        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    }
                    this.dialog.show();
                    // Immersive full screen for the video dialog
                    this.dialog.getWindow().getDecorView().getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);

                    // SCREEN_ORIENTATION_USER lets the video follow the user's rotation; the saved
                    // orientation comes back on hide.
                    webView.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setActionListener(FlowManager.FlowActionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing if no listener is set. The listener is read at dispatch time, so it may be set
     * after construction. The bridge calls this off the UI thread, so the call is posted to the
     * WebView's UI thread, where the listener may dismiss views.
     */
    public void dispatchAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        post(() -> {
            if (this.listener != null) {
                this.listener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
            }
        });
    }
}
