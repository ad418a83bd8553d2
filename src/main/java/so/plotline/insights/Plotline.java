package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.ClearDataTask;
import so.plotline.insights.Database.NotificationIdStore;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.Stories.StoryLauncher;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.StudyBottomSheet;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Process-wide holder of SDK state. All static entry points read and write the one object returned
 * by getInstance(); fields are public and unsynchronized, so callers on different threads see no
 * ordering guarantees beyond what each field's type gives.
 */
public class Plotline {
    /**
     * Main global mutable singleton - Contains global values like API Key and endpoint, event lists
     * Use methods to modify the contained object attributes
     */
    public static Plotline instance;
    public String apiKey = "";
    public String endpoint = "https://api.plotline.so"; //default
    public Boolean initialized = false;
    public Boolean studyShown = false;
    public Boolean studyDisabled = false;
    public Boolean shouldDisablePlotline = false;
    // Whether Plotline should flag instances having 2 fragments of active lifecycle state at the same time
    public Boolean shouldDetectOverlappingFragments = false;
    public Boolean shouldRegisterAttributesEvents = true;
    public Boolean shouldEnableFlows = true;
    public ActivityCallback activityCallback;
    public Boolean shouldEnableDebug = false;
    public long searchIntervalMillis = 1000;
    public long scrollIntervalMillis = 500;
    public IdentityManager identityManager = new IdentityManager();
    public DeviceInfo defaultAttributes = new DeviceInfo();
    public String sLocale = "en";
    public Set<String> events = new HashSet<>();
    public Set<String> attributes = new HashSet<>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    public String metricEventsType = "NONE";
    public Set<String> metricEvents = new HashSet<>();
    public int sessionLimit = 0;
    public int sessionCount = 0;
    public Set<String> storedEvents = new HashSet<>();
    public Set<String> storedAttributes = new HashSet<>();
    public StudyStore studyStore = new StudyStore();
    public FlowStore flowStore = new FlowStore();
    public JourneyStore journeyStore = new JourneyStore();
    public ElementSearchTask elementSearchTask;
    public DecisionTask decisionTask;
    public UserDatabase db;
    public List<InitCallback> initCallbacks = new ArrayList<>();
    public List<PlotlineWidget.ReadyCallback> widgetsReadyCallbacks = new ArrayList<>();

    // Events and attributes collected before initialization
    public List<Pair<String, JSONObject>> preInitEvents = new ArrayList<>();
    public JSONObject preInitAttributes = new JSONObject();
    public final int maxPreInitEvents = 100;
    public EventsBatchUploader eventsBatchUploader;
    public List<AttributeMonitor> attributeMonitors = new ArrayList<>();
    public ColorManager colorManager = new ColorManager();
    public int studyLandscapeWidth = -1;
    public Boolean isTestUser = false;
    public String testUserToken = "";
    public String currentPage = "";
    public String framework = "NATIVE";
    public FlowManager.PageChangeListener pageChangeListener = null;
    // A map of coordinates of compose elements
    // Pair is Page, ID
    public Map<Pair<String, String>, ComposeCoordinate> composeCoordinates = new HashMap<>();
    // Ids of Plotline Widgets registered from Composables
    public Set<String> composeWidgets = new HashSet<>();

    public List<WidgetData> widgetsData = new ArrayList<>();
    public ClearDataTask.WidgetDataListener widgetsDataListener = null;

    // Function to notify host app on the tracking events
    public PlotlineEventsListener plotlineEventListener = null;

    // Function to redirect users based on click action
    public PlotlineRedirectListener plotlineRedirectListener = null;

    public PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;

    public JSONObject pageCaptureUsers = null;

    public int minVideoAnalyticsDuration = 0;

    public boolean shouldDisableBackPressedListener = false;

    public ConcurrentHashMap<String, Pair<Long, Long>> loadTimeMap = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, Double> preloadedHeights = new ConcurrentHashMap<>();

    public static void setShouldDisableBackPressedListener(boolean shouldDisableBackPressedListener) {
        Plotline.getInstance().shouldDisableBackPressedListener = shouldDisableBackPressedListener;
    }

    public boolean getShouldDisableBackPressedListener() {
        return shouldDisableBackPressedListener;
    }

    public static void addComposeCoordinates(String uiId, RectF coordinates) {
        addComposeCoordinates(uiId, "", coordinates);
    }

    public static void addComposeCoordinates(String uiId, String tag, RectF coordinates) {
        try {
            if (!Plotline.getInstance().getShouldDisablePlotline()) {
                Plotline.getInstance().getComposeCoordinates().put(
                        new Pair<>(Plotline.getInstance().getCurrentPage(), uiId),
                        new ComposeCoordinate(tag, coordinates, System.currentTimeMillis())
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeComposeCoordinates(String uiId) {
        Plotline.getInstance().getComposeCoordinates().remove(
                new Pair<>(Plotline.getInstance().getCurrentPage(), uiId)
        );
    }

    public static void addComposeWidget(String tag) {
        Plotline.getInstance().getComposeWidgets().add(tag);
    }

    /**
     * Constructor for the singleton class
     */
    public Plotline() {
    }

    /**
     * Global instance getter
     */
    public static Plotline getInstance() {
        if (instance == null) {
            // Lazy creation with no lock: two threads calling this first at the same moment can
            // each build an instance, and one of them is lost along with anything written to it.
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * Main user-facing initialization method. Requires an API Key.
     *
     * @param callerContext Required. Any {@link Context} from which the Plotline SDK is called.
     *                      Generally, the application, current {@link Activity}, parent {@link android.view.ViewGroup} or {@link android.view.View}.
     * @param sApiKey       Required. The Plotline API key for the current app/workspace.
     */
    public static void init(Context callerContext, String sApiKey) {
        Plotline.init(callerContext, sApiKey, "");
    }

    /**
     * Main user-facing initialization method. Requires an API Key and a user ID.
     *
     * @param callerContext Required. Any {@link Context} from which the Plotline SDK is called.
     *                      Generally, the application, current {@link Activity}, parent {@link android.view.ViewGroup} or {@link android.view.View}.
     * @param sApiKey       Required. The Plotline API key for the current app/workspace.
     * @param sAnonymousId  Optional. The user ID.
     */
    public static void init(Context callerContext, String sApiKey, String sAnonymousId) {
        if (callerContext != null && callerContext.getApplicationContext() != null) {
            // If activityCallback is null, the application has not been registered for activity callbacks yet.
            // Do a one time initial location of current activity, so we can still capture it.
            if (getInstance().activityCallback == null) {
                // The callback is assigned before the activity lookup so that a second init call
                // sees it as non-null and skips registering lifecycle callbacks a second time.
                getInstance().activityCallback = new ActivityCallback();
                // This cast assumes the application context is an Application, which holds for a
                // normal app process; a wrapped context that is not one throws ClassCastException
                // here.
                Application application = (Application) callerContext.getApplicationContext();
                //find current activity and hand it to the callback.
                Activity foundActivity = Track.findActivity(callerContext);
                if (foundActivity != null && getInstance().activityCallback != null) {
                    try {
                        // Delivered on the main thread because the activity was found
                        // synchronously, while lifecycle callbacks for it have already fired and
                        // will not be replayed.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                getInstance().activityCallback.onActivityFound(foundActivity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } catch (NullPointerException exception) {
                        exception.printStackTrace();
                    }
                }
                if (getInstance().activityCallback != null) {
                    application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
                }
            }
        }

        // Identity is set up even when the context or key is null, so a user id exists before Init
        // runs, and Init receives the id produced here rather than sAnonymousId directly.
        getInstance().getIdentityManager().initialize(callerContext, sAnonymousId);

        // Without both a context and a key, only identity and activity tracking are set up; no
        // Init happens, so callers queued with registerInitCallback are not run by this call.
        if (callerContext != null && sApiKey != null) {
            Init.init(callerContext, sApiKey, getInstance().getIdentityManager().getUserId());
        }
    }

    public static void init(Context callerContext, String sApiKey, String sAnonymousId, String sEndpoint) {
        if (sEndpoint != null) {
            // The endpoint must be set before the delegated init, since Init reads it when talking
            // to the server; a null endpoint keeps the default.
            getInstance().setEndpoint(sEndpoint);
        }
        Plotline.init(callerContext, sApiKey, sAnonymousId);
    }

    public static void track(String sEventName) {
        if (sEventName != null) {
            Track.track(sEventName);
        }
    }

    public static void track(String sEventName, Context callerContext) {
        if (sEventName != null) {
            Track.track(sEventName, null, callerContext);
        }
    }

    public static void track(String sEventName, JSONObject propertiesJson) {
        if (sEventName != null) {
            Track.track(sEventName, propertiesJson);
        }
    }

    public static void track(String sEventName, JSONObject propertiesJson, Context callerContext) {
        if (sEventName != null) {
            Track.track(sEventName, propertiesJson, callerContext);
        }
    }

    public static void identify(JSONObject sAttributesMap) {
        if (sAttributesMap != null) {
            Identify.identifyUser(sAttributesMap);
        }
    }

    public static void showMockStudy(Context callerContext) {
        List<Question> questions = Question.getMockQuestions();
        Activity currentActivity = Track.findActivity(callerContext);
        if (currentActivity == null) {
            return;
        }

        BottomSheetDialog dialog = StudyBottomSheet.newInstance(currentActivity, "mockStudy", questions, true, "Thanks for your input", false);
        dialog.show();
    }


    /**
     * Setter for the locale override
     *
     * @param sLocale The locale string - eg: "en", "es" etc
     */
    @Deprecated(forRemoval = true)
    public static void setLocale(String sLocale) {
        if (sLocale != null) {
            Plotline.getInstance().setsLocale(sLocale);
        }
    }

    /**
     * Setter for the locale override
     *
     * @param callerContext Any {@link Context} from which the Plotline SDK is called.
     *                      Generally, the application, current {@link Activity}, parent {@link android.view.ViewGroup} or {@link android.view.View}.
     * @param locale        Required. The locale string - eg: "en", "es" etc
     */
    public static void setLocale(Context callerContext, String locale) {
        if (null != locale) {
            Plotline.getInstance().setsLocale(locale);
            // Also store in local prefs
            NotificationIdStore.savePreference(callerContext, "locale", locale);
        }
    }

    /**
     * Setter for the color override
     *
     * @param colorMap The color token and its hex code as a {@link JSONObject}
     */
    public static void setColor(JSONObject colorMap) {
        if (colorMap != null) {
            Plotline.getInstance().colorManager.setColors(colorMap);
        }
    }

    /**
     * Setter for page names
     *
     * @param sPage The page name as a {@link String}
     */
    public static void trackPage(String sPage) {
        if (sPage != null) {
            Plotline.trackPage(sPage, null);
        }
    }

    /**
     * Setter for page names
     *
     * @param sPage The page name
     */
    public static void trackPage(String sPage, Activity instActivity) {
        if (sPage != null) {
            // Page names are namespaced with "a:" so they do not collide with ordinary event
            // names; already-prefixed names are kept as is, so "home" and "a:home" both become
            // "a:home".
            if (!sPage.startsWith("a:")) {
                sPage = "a:" + sPage;
            }
            // The current page is set before tracking, so the page event, the compose coordinate
            // keys and the page listener all see the new page.
            Plotline.getInstance().setCurrentPage(sPage);
            Plotline.track(sPage);

            if (Plotline.getInstance().elementSearchTask != null) {
                // Only one element search runs at a time; the previous page's search is cancelled
                // before a new one starts for this page.
                Plotline.getInstance().elementSearchTask.setCancelled(true);
            }
            Plotline.getInstance().elementSearchTask = new ElementSearchTask(sPage);
            Plotline.getInstance().elementSearchTask.start(instActivity);
            try {
                final String finalSPage = sPage;
                // Posted to the main thread because dismissing a study touches UI, and trackPage
                // may be called from any thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // Ensuring if Plotline is visible the page tracked is registered to be triggered from current steps
                        if (Plotline.getInstance().getStudyShown()) {
                            final Step currentStep = FlowManager.getInstance().currentFlowStep;
                            // Only flow steps anchored to a client element (by id or selector)
                            // are tied to a page; other steps stay up across page changes.
                            if (currentStep != null && (!currentStep.clientElementId.isEmpty()
                                    || ClientElementSelector.isValid(currentStep.clientElementSelector))) {
                                // If the current flow step is not triggered by this page, dismiss it
                                if (currentStep.triggerEvents != null && !currentStep.triggerEvents.contains(finalSPage)) {
                                    ActivityCallback.dismissStudy();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setFramework(String sFramework) {
        if (sFramework != null) {
            Plotline.getInstance().setPlotlineFramework(sFramework);
        }
    }

    /**
     * For apps which wish to register at a Application level instead of activity
     *
     * @param application parent {@link Application}
     */
    public static void registerApplication(Application application) {
        if (application != null) {
            // Unlike init, this always makes a new callback and registers it; the one registered
            // before, by init or an earlier call, is unregistered first so only one stays.
            if (getInstance().activityCallback != null) {
                application.unregisterActivityLifecycleCallbacks(getInstance().activityCallback);
            }
            getInstance().activityCallback = new ActivityCallback();
            if (getInstance().activityCallback != null) {
                application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
            }
        }
    }

    /**
     * Whether a component is shown on screen currently
     */
    public static boolean isPlotlineVisible() {
        return Plotline.getInstance().getStudyShown();
    }

    /**
     * Whether validation process should be logged in the console
     */
    public static void debug(boolean shouldDebug) {
        Plotline.getInstance().setShouldEnableDebug(shouldDebug);
    }

    /**
     * Allow preloading contents for webview components.
     *
     * @param webView WebView component
     */
    public static void setWebView(WebView webView) {
        if (webView != null) {
            WebViewHelper.getInstance().setWebView(webView, null);
        } else {
            WebViewHelper.getInstance().setWebViewEnabled(false);
        }
    }

    /**
     * Allow preloading contents for webview components.
     *
     * @param webView  WebView component
     * @param activity The host activity
     */
    public static void setWebView(WebView webView, Activity activity) {
        if (webView != null) {
            WebViewHelper.getInstance().setWebView(webView, activity);
        }
    }

    /**
     * plotlineEventListener will give back callback when tracking the actions
     */
    public static void setPlotlineEventsListener(PlotlineEventsListener plotlineEventListener) {
        Plotline.getInstance().plotlineEventListener = plotlineEventListener;
    }

    /**
     * plotlineRedirectListener will help to redirect the users to the specified activity
     */
    public static void setPlotlineRedirectListener(PlotlineRedirectListener plotlineRedirectListener) {
        Plotline.getInstance().plotlineRedirectListener = plotlineRedirectListener;
    }

    /**
     * plotlineRedirectUrlListener will help to redirect the users to the specified url
     */
    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener plotlineRedirectUrlListener) {
        Plotline.getInstance().plotlineRedirectUrlListener = plotlineRedirectUrlListener;
    }

    /**
     * Used to clear data related to the current user on logout.
     * Stops tracking events and attempts to dismiss the visible study
     */
    @Deprecated(forRemoval = true)
    public static void logout() {
        // Marking the SDK uninitialized first makes tracking take the pre-init path while uploads
        // and decision tasks are being stopped.
        Plotline.getInstance().setInitialized(false);
        EventsBatchUploader.stopUploads();
        DecisionTask.stopTasks();
        ActivityCallback.dismissStudy();
        // An empty array is passed to ClearDataTask; what that array selects is decided inside
        // ClearDataTask.
        TaskRunner.execute(new ClearDataTask(new JSONArray()));
        // The current user's stored attributes, events and saved replies go too
        UserDatabase userDb = getInstance().getDb();
        if (userDb != null) TaskRunner.execute(userDb::clearAllTables);
    }

    /**
     * Used to clear data related to the current user on logout.
     * Stops tracking events and attempts to dismiss the visible study
     *
     * @param callerContext Any {@link Context} from which the Plotline SDK is called.
     *                      Generally, the application, current {@link Activity}, parent {@link android.view.ViewGroup} or {@link android.view.View}.
     */
    public static void logout(Context callerContext) {
        Plotline.getInstance().setInitialized(false);
        EventsBatchUploader.stopUploads();
        DecisionTask.stopTasks();
        ActivityCallback.dismissStudy();
        TaskRunner.execute(new ClearDataTask(new JSONArray()));
        // The current user's stored attributes, events and saved replies go too
        UserDatabase userDb = getInstance().getDb();
        if (userDb != null) TaskRunner.execute(userDb::clearAllTables);

        // Identity is cleared last, after all stored user data has been queued for removal.
        getInstance().getIdentityManager().clearIdentity(callerContext);
    }

    /**
     * Used to globally disable plotline. Stops tracking events and attempts to dismiss the visible study
     *
     * @param shouldDisablePlotline set as "true" if you want to disable plotline
     */
    public static void setShouldDisablePlotline(Boolean shouldDisablePlotline) {
        try {
            // Stored even when false, but re-enabling does not restart the element search that
            // disabling stopped.
            getInstance().shouldDisablePlotline = shouldDisablePlotline;
            if (shouldDisablePlotline) {
                // 1. Dismiss if study already on screen
                ActivityCallback.dismissStudy();
                // 2. Stop any Element search jobs currently running
                Plotline.getInstance().getElementSearchTask().stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyScroll() {
        if (Plotline.getInstance().elementSearchTask != null) {
            Plotline.getInstance().elementSearchTask.onScroll();
        }
    }

    /**
     * Show a specific story on-demand
     *
     * @param storyId    The story ID to be shown
     * @param startSlide The slide of the story to be shown
     */
    public static void showStory(Context mContext, String storyId, String startSlide) {
        StoryLauncher.showStory(mContext, storyId, startSlide);
    }

    /**
     * Clears stored widget data
     *
     * @param callerContext Any {@link Context} from which the Plotline SDK is called.
     *                      Generally, the application, current {@link Activity}, parent {@link android.view.ViewGroup} or {@link android.view.View}.
     */
    public static void clearWidgetData(Context callerContext) {
        PlotlineWidget.clearWidgetData(callerContext);
    }

    /**
     * Setter for whether plotline should detect overlapping fragments
     *
     * @param sDetectOverlappingFragments Detect as "true" if you want plotline to run validation for overlapping fragments
     */
    public static void setShouldDetectOverlappingFragments(boolean sDetectOverlappingFragments) {
        Plotline.getInstance().shouldDetectOverlappingFragments = sDetectOverlappingFragments;
    }

    /**
     * Getters & setters
     */
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String sApiKey) {
        this.apiKey = sApiKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String sEndpoint) {
        this.endpoint = sEndpoint;
    }

    public DeviceInfo getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getsLocale() {
        return sLocale;
    }

    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    public void setsLocale(String sLocale) {
        this.sLocale = sLocale;
        // Also send the locale as a user attribute
        try {
            // Locale is also sent as a user attribute so server-side targeting sees the same
            // value; JSONObject.put only throws here for an invalid key, which "locale" is not.
            Plotline.identify(new JSONObject().put("locale", sLocale));
        } catch (JSONException ignored) {
        }
    }

    public Set<String> getEvents() {
        return events;
    }

    public void setEvents(Set<String> sEvents) {
        if (sEvents != null) {
            this.events = sEvents;
        }
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public void setsMetricEvents(Set<String> sMetricEvents) {
        if (sMetricEvents != null) {
            this.metricEvents = sMetricEvents;
        }
    }

    public void setSessionLimit(int sSessionLimit) {
        sessionLimit = sSessionLimit;
    }

    /**
     * Sessions are only counted when a limit is set, so a zero limit means unlimited and the count
     * stays at 0.
     */
    public void incrementSessionCount() {
        try {
            if (sessionLimit != 0) {
                sessionCount = sessionCount + 1;
                DebugHelper.log("Incremented Session Count:" + sessionCount);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    public void resetSessionCount() {
        sessionCount = 0;
    }

    /**
     * With sessionLimit 3: counts 0, 1 and 2 allow flows, and 3 or more block them. A limit of 0
     * never blocks.
     */
    public boolean hasExceededFlowsLimit() {
        try {
            if (sessionLimit == 0) {
                return false;
            }

            if (sessionCount >= sessionLimit) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public Set<String> getStoredEvents() {
        return storedEvents;
    }

    public void setStoredEvents(Set<String> sStoredEvents) {
        if (sStoredEvents != null) {
            this.storedEvents = sStoredEvents;
        }
    }

    public Set<String> getStoredAttributes() {
        return storedAttributes;
    }

    public void setStoredAttributes(Set<String> sStoredAttributes) {
        if (sStoredAttributes != null) {
            this.storedAttributes = sStoredAttributes;
        }
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setsMetricEventsType(String sMetricEventsType) {
        if (sMetricEventsType != null) {
            this.metricEventsType = sMetricEventsType;
        }
    }

    public void setShouldEnableDebug(boolean sShouldEnableDebug) {
        this.shouldEnableDebug = sShouldEnableDebug;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long sSearchIntervalMillis) {
        this.searchIntervalMillis = sSearchIntervalMillis;
    }

    public long getScrollIntervalMillis() {
        return scrollIntervalMillis;
    }

    public void setScrollIntervalMillis(long sScrollIntervalMillis) {
        this.scrollIntervalMillis = sScrollIntervalMillis;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> sAttributes) {
        if (sAttributes != null) {
            this.attributes = sAttributes;
        }
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> sCompositeCodeEventsMap) {
        if (sCompositeCodeEventsMap != null) {
            this.compositeCodeEventsMap = sCompositeCodeEventsMap;
        }
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public ElementSearchTask getElementSearchTask() {
        return elementSearchTask;
    }

    public JSONObject getPageCaptureUsers() {
        return pageCaptureUsers;
    }

    public void setPageCaptureUsers(JSONObject sPageCaptureUsers) {
        this.pageCaptureUsers = sPageCaptureUsers;
    }

    public int getMinVideoAnalyticsDuration() {
        return minVideoAnalyticsDuration;
    }

    public void setMinVideoAnalyticsDuration(int duration) {
        this.minVideoAnalyticsDuration = duration;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() {
        return loadTimeMap;
    }

    public ConcurrentHashMap<String, Double> getPreloadedHeights() {
        return preloadedHeights;
    }

    /**
     * Synchronized method to initialize a singleton db globally.
     *
     * @param applicationContext any context of the app
     */
    public synchronized void initializeDb(Context applicationContext) {
        // Initialization is idempotent; synchronized with this check so concurrent callers build
        // only one Room database.
        if (db != null) {
            return;
        }
        // Each migration moves the schema up one version; Room chains them, so a version 1
        // database runs every step in order up to 6.
        Migration migration1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                //migration for adding timestamps column to events table.
                database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                //migration for creating widget_data table.
                database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` " +
                        "(`clientElementId` TEXT NOT NULL, " +
                        "`widgetData` TEXT, " +
                        "`lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
            }
        };
        Migration migration2_3 = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                //migration for creating init data table.

                database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`initData` TEXT)");
            }
        };
        Migration migration3_4 = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` " +
                        "(`storyId` TEXT NOT NULL PRIMARY KEY, " +
                        "`last_viewed_slide_index` INTEGER, " +
                        "`lastUpdated` INTEGER)");
                //migration for properties column to events table.
                database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
            }
        };

        Migration migration4_5 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                //migration for adding ttl column to init data table.
                database.execSQL("ALTER TABLE `init_data` " + "ADD COLUMN `ttl` INTEGER");

                //migration for adding lastInitTime column to init data table.
                database.execSQL("ALTER TABLE `init_data` " + "ADD COLUMN `lastInitTime` INTEGER");
            }
        };

        Migration migration5_6 = new Migration(5, 6) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                //migration for adding stored_events table.
                database.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` " +
                        "(`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`eventName` TEXT, " +
                        "`eventProperties` TEXT, " +
                        "`timestamp` INTEGER)");
            }
        };

        // The file name stays fixed while the schema version changes; renaming it would start a
        // new empty database instead of migrating the existing one.
        db = Room.databaseBuilder(applicationContext.getApplicationContext(), UserDatabase.class, "event-db-4")
                .addMigrations(migration1_2, migration2_3, migration3_4, migration4_5, migration5_6)
                .build();
    }

    /**
     * Getter for the local database
     *
     * @return {@link UserDatabase} local database instance
     */
    public UserDatabase getDb() {
        return db;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(Boolean sInitialized) {
        this.initialized = sInitialized;
    }

    /**
     * Get last resumed activity from the activity callback
     */
    public Activity getResumedActivity() {
        if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
            return activityCallback.getCurrentActivity();
        }
        return null;
    }

    /**
     * Get current fragments from the activity callback
     */
    public List<Fragment> getCurrentFragments() {
        // Returns null when no activity is tracked, rather than an empty list; callers must handle
        // null.
        if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
            return activityCallback.getCurrentFragments();
        }
        return null;
    }

    public Boolean getStudyShown() {
        // A disabled SDK reports a study as shown, so every check that gates on "nothing on
        // screen" also blocks new content while disabled, without each caller testing
        // shouldDisablePlotline separately.
        return studyShown || shouldDisablePlotline;
    }

    /**
     * Whether Plotline is globally disabled
     *
     * @return true if Plotline should be disabled, else false
     */
    public Boolean getShouldDisablePlotline() {
        return shouldDisablePlotline;
    }

    /**
     * Whether we should detect overlapping fragments
     *
     * @return true if Plotline should detect overlapping fragments, else false
     */
    public Boolean getShouldDetectOverlappingFragments() {
        return shouldDetectOverlappingFragments;
    }

    public void setStudyShown(Boolean sStudyShown) {
        this.studyShown = sStudyShown;
    }

    public Boolean shouldRegisterAttributesEvents() {
        return shouldRegisterAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(Boolean sShouldRegisterAttributesEvents) {
        this.shouldRegisterAttributesEvents = sShouldRegisterAttributesEvents;
    }

    public Boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(Boolean sShouldEnableFlows) {
        this.shouldEnableFlows = sShouldEnableFlows;
    }

    /**
     * Add a listener to be called when initialization is completed
     */
    public void registerInitCallback(InitCallback callback) {
        try {
            // At most 15 init callbacks are kept; later ones are dropped silently.
            if (initCallbacks.size() < 15) {
                initCallbacks.add(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<InitCallback> getInitCallbacks() {
        return initCallbacks;
    }

    public void clearCallBacks() {
        initCallbacks = new ArrayList<>();
    }

    /**
     * Add a listener to be called when widgets data is ready
     */
    public void registerWidgetReadyCallback(PlotlineWidget.ReadyCallback callback) {
        try {
            // Callbacks are only queued before initialization. After init, registering does
            // nothing, so callers must check initialization state themselves.
            if (!initialized) {
                widgetsReadyCallbacks.add(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<PlotlineWidget.ReadyCallback> getWidgetsReadyCallbacks() {
        return widgetsReadyCallbacks;
    }

    public void clearWidgetReadyCallBacks() {
        widgetsReadyCallbacks = new ArrayList<>();
    }

    public void addPreInitEvent(String eventName, JSONObject properties) {
        //Removing 1st element in list of events to avoid list grow bigger than maxPreInitEvents.
        try {
            Pair<String, JSONObject> event = new Pair<>(eventName, properties);
            // Keeps at most maxPreInitEvents entries, dropping the oldest. With 100 stored, the
            // 101st event removes the first one, so only the latest 100 are replayed.
            if (preInitEvents.size() >= maxPreInitEvents) {
                preInitEvents.remove(0);
            }
            preInitEvents.add(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Pair<String, JSONObject>> getPreInitEvents() {
        // Returns a copy, so callers can iterate while new pre-init events are being added.
        return new ArrayList<>(preInitEvents);
    }

    public void clearPreInitEvents() {
        preInitEvents = new ArrayList<>();
    }

    public void addPreInitAttributes(JSONObject attributes) {
        // Later attributes are merged into earlier ones; how key clashes resolve is decided by
        // mergeJsonObjects.
        preInitAttributes = ButtonStyler.mergeJsonObjects(preInitAttributes, attributes);
    }

    public JSONObject getPreInitAttributes() {
        return preInitAttributes;
    }

    public void clearPreInitAttributes() {
        preInitAttributes = new JSONObject();
    }

    public List<AttributeMonitor> getAttributeMonitors() {
        return attributeMonitors;
    }

    public Map<Pair<String, String>, ComposeCoordinate> getComposeCoordinates() {
        return composeCoordinates;
    }

    public Set<String> getComposeWidgets() {
        return composeWidgets;
    }

    public void setIsTestUser(Boolean isTestUser) {
        this.isTestUser = isTestUser;
    }

    public void setTestUserToken(String testUserToken) {
        this.testUserToken = testUserToken;
    }

    public String getTestUserToken() {
        return this.testUserToken;
    }

    public Boolean getIsTestUser() {
        return this.isTestUser;
    }

    public String getIsTestUserHeader() {
        // Throws NullPointerException if isTestUser was set to null, because the Boolean is
        // unboxed here.
        if (this.isTestUser) {
            return "yes";
        }
        return "no";
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
        // The listener fires on every set, even when the page is the same as before.
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentPage);
        }
    }

    public void setCurrentPageListener(FlowManager.PageChangeListener sPageChangeListener) {
        this.pageChangeListener = sPageChangeListener;
    }

    public String getFramework() {
        return framework;
    }

    public void setPlotlineFramework(String framework) {
        this.framework = framework;
    }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return eventsBatchUploader;
    }

    public void setDecisionScheduler(DecisionTask decisionTask) {
        this.decisionTask = decisionTask;
    }

    public DecisionTask getDecisionTask() {
        return decisionTask;
    }

    public void setStudyLandscapeWidth(int studyLandscapeWidth) {
        this.studyLandscapeWidth = studyLandscapeWidth;
    }

    public int getStudyLandscapeWidth() {
        return this.studyLandscapeWidth;
    }

    public List<WidgetData> getWidgetsData() {
        return widgetsData;
    }

    public void setWidgetsData(List<WidgetData> widgetsData) {
        this.widgetsData = widgetsData;
    }

    public ClearDataTask.WidgetDataListener getWidgetsDataListener() {
        return widgetsDataListener;
    }

    public void setWidgetsDataListener(ClearDataTask.WidgetDataListener widgetsDataListener) {
        this.widgetsDataListener = widgetsDataListener;
    }

    public void setDefaultAttributes(String appVersionName, String osVersion, String versionCode, String deviceModel, String brand) {
        getDefaultAttributes().setAppVersion(appVersionName);
        getDefaultAttributes().setAndroidVersion(osVersion);
        getDefaultAttributes().setAppVersionCode(versionCode);
        getDefaultAttributes().setDeviceModel(deviceModel);
        getDefaultAttributes().setDeviceManufacturer(brand);
    }

    public PlotlineEventsListener getPlotlineEventListener() {
        return Plotline.getInstance().plotlineEventListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return Plotline.getInstance().plotlineRedirectListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return Plotline.getInstance().plotlineRedirectUrlListener;
    }

}
