/*
 * Hosts a remotely configured widget inside a LinearLayout, looked up by an element id. renderView
 * settles the element id, reserves any preloaded height and then does one of two things. For test
 * users it shows a placeholder label. Otherwise it runs a WidgetFetchTask on TaskRunner, and the
 * fetched config's widgetType picks a path: a flow step built by StepViewBuilder in loadView, or a
 * StoriesView built in renderStories. Both paths post their view work to the main looper and
 * report the measured size in dp to the PlotlineWidgetListener, or 0,0 when nothing is attached.
 * widgetId and storyIds record what was last rendered, so checkForWidgetChange, run from the
 * widget-ready callback each constructor registers, can decide whether to reload.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.ClearDataTask;
import so.plotline.insights.Database.WidgetFetchTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.ChangeListener;
import so.plotline.insights.Helpers.ChangeNotifier;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowStepPresenter;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.WidgetConfig;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Tasks.TaskRunner;

public class PlotlineWidget extends LinearLayout {
    /**
     * The view most recently built by loadView or renderStories; the global-layout listeners read
     * it to measure the attached content.
     */
    public View currentView;
    /**
     * The key used for the fetch, for preloaded heights and as the view tag. A fetched config is
     * attached only when its clientElementId equals this value.
     */
    public String elementId;
    /**
     * Set only when a DEFAULT widget renders, and set to null for STORIES or by resetState.
     * checkForWidgetChange compares against it, and click events send it as the flow id, or an
     * empty string when it is null.
     */
    public String widgetId;
    /**
     * Replaced with a new set on a STORIES render and cleared on a DEFAULT render or reset;
     * checkForWidgetChange compares it with a freshly fetched set.
     */
    public Set<String> storyIds = new HashSet<>();
    public PlotlineWidgetListener listener;
    /**
     * changeNotifier is a shared instance, so every widget registers with the same notifier.
     */
    public ChangeNotifier changeNotifier = ChangeNotifier.getInstance();
    /**
     * The notifier receives only a WeakReference to this callback, so this field is what keeps it
     * reachable for as long as the widget lives; any notification re-runs renderView.
     */
    public ChangeListener changeCallback = new ChangeListener() {
        @Override
        public void onChange() {
            renderView();
        }
    };
    /**
     * Static, so it is shared by every widget instance. A widget id in this set gets no further
     * "show" event from any instance while the class stays loaded.
     */
    public static final HashSet<String> shownWidgetIds = new HashSet<String>();
    /**
     * elementId is still null here, so renderView falls back to the resource entry name of the
     * view's XML id.
     */
    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        // This is called when initializing via XML
        super(context, attrs);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        // Rendering starts before the listeners are registered, so the first fetch does not depend
        // on a later notification.
        renderView();

        // Registration failures are printed and swallowed; the widget still renders, but it will
        // not react to change notifications or ready signals.
        try {
            changeNotifier.addListener(new WeakReference<>(changeCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PlotlineWidget(Context context, String elementId) {
        // This is called when initializing programatically
        super(context);
        this.setTag(elementId);
        this.elementId = elementId;
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();

        try {
            changeNotifier.addListener(new WeakReference<>(changeCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The listener is assigned before renderView, so the first onWidgetReady from this render
     * reaches it.
     */
    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener listener) {
        super(context);

        this.setTag(elementId);
        this.elementId = elementId;
        this.listener = listener;
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();

        try {
            changeNotifier.addListener(new WeakReference<>(changeCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other constructors this one does not call renderView, so nothing is fetched until
     * setElementId, reload or a change notification triggers a render.
     */
    public PlotlineWidget(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        try {
            changeNotifier.addListener(new WeakReference<>(changeCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures the database is initialized, then queues a ClearDataTask with an empty JSONArray on
     * TaskRunner. Widgets already on screen are not re-rendered by this call.
     */
    public static void clearWidgetData(Context context) {
        try {
            Plotline.getInstance().initializeDb(context);
            //Run ClearDataTask
            ClearDataTask clearDataTask = new ClearDataTask(new JSONArray());
            TaskRunner.execute(clearDataTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ready callback holds the widget only weakly, so the registration does not keep a
     * detached widget in memory; once the widget is collected, later signals do nothing.
     */
    public void registerCallback() {
        try {
            WeakReference<PlotlineWidget> weakReference = new WeakReference<>(this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                PlotlineWidget widget = weakReference.get();
                if (widget != null) {
                    // Each ready signal runs a fresh fetch, and the widget reloads only when that
                    // fetch reports a change.
                    widget.checkForWidgetChange(didChange -> {
                        if (didChange) {
                            widget.reload();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not re-render; the new listener receives the next onWidgetReady call.
     */
    public void setPlotlineWidgetListener(PlotlineWidgetListener listener) {
        this.listener = listener;
    }

    /**
     * Changing the id re-renders at once. This is how a widget built with the context-only
     * constructor gets its first render.
     */
    public void setElementId(String elementId) {
        DebugHelper.log("setElementId called for " + elementId);
        this.elementId = elementId;
        this.setTag(elementId);
        renderView();
    }

    public void reload() {
        renderView();
    }

    /**
     * After a reset, a DEFAULT check reports a change for any non-null fetched id. For example,
     * widgetId is null and the fetch returns "w1", so Objects.equals is false and the check
     * reports true.
     */
    public void resetState() {
        try {
            widgetId = null;
            storyIds.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reserves space while the fetch runs. Heights are stored in dp, and only positive values are
     * applied; for example, a stored 120.0 becomes a minimum height of dpToPx(120) pixels,
     * truncated to int.
     */
    public void setPreloadedHeight() {
        try {
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Setting preloaded height " + preloadedHeight);
                    setMinimumHeight((int)DimensionUtils.dpToPx(preloadedHeight.floatValue()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the minimum height only when a positive preloaded height exists for elementId;
     * otherwise any minimum height set elsewhere is left as it is.
     */
    public void resetPreloadedHeight() {
        try {
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + preloadedHeight);
                    setMinimumHeight(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every path ends in a call to onWidgetReady, except a failed fetch setup, a null elementId
     * and an unmatched widgetType.
     */
    public void renderView() {
        DebugHelper.log("renderView called for " + elementId);
        // Old content is removed before the fetch, and the preloaded minimum height set below
        // keeps the space while the new content loads.
        removeAllViews();

        if (elementId == null) {
            try {
                // A view without an id has View.NO_ID, and looking up its entry name throws
                // NotFoundException. The exception is caught, elementId stays null and nothing is
                // fetched.
                elementId = this.getResources().getResourceEntryName(this.getId());
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        setPreloadedHeight();

        if (elementId != null) {

            // Test users see a labelled placeholder instead of fetched content. The preloaded
            // height is cleared so the placeholder's own size is what gets reported.
            if (Plotline.getInstance().getIsTestUser()) {
                resetPreloadedHeight();
                TextView textView = new TextView(this.getContext());
                textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Set padding
                textView.setPadding(0, (int)DimensionUtils.dpToPx(20),  0, (int)DimensionUtils.dpToPx(20));

                textView.setText("Plotline Widget: " + elementId);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundColor(Color.parseColor("#e8e6f7"));
                textView.setTextColor(Color.parseColor("#6255ff"));
                this.addView(textView);
                // Size is known only after layout, so it is read in a global-layout listener.
                textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so it reports only once per render.
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                        // Width and height include the margins of the view's layout params, which
                        // are LinearLayout params here and so can be cast to MarginLayoutParams.
                        int viewWidth = textView.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                        int viewHeight = textView.getHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                        // Pixels are converted with DimensionUtils.pxToDp and truncated by the int
                        // cast before being reported.
                        int dpWidth = (int)DimensionUtils.pxToDp(viewWidth);
                        int dpHeight = (int)DimensionUtils.pxToDp(viewHeight);

                        DebugHelper.log("Plotline Widget:" +  dpWidth + ", " + dpHeight);
                        if (listener != null) {
                            listener.onWidgetReady(dpWidth, dpHeight);
                        }
                    }
                });
                return;
            }

            // The fetch runs through TaskRunner, and the DEFAULT and STORIES paths do their view
            // work in runnables posted to the main looper.
            TaskRunner.execute(new WidgetFetchTask(this.getContext(), elementId, widgetConfig -> {
                // A config counts as present when it has a step or has stories enabled; anything
                // else takes the empty branch below.
                if (widgetConfig != null && (widgetConfig.step != null ||  widgetConfig.storyConfig.enabled)) {
                    DebugHelper.log("Loading widget for " + elementId + " with widgetId " + widgetConfig.widgetId);
                    // A widgetType other than DEFAULT or STORIES renders nothing and calls no
                    // listener.
                    switch (widgetConfig.widgetType) {
                        case "DEFAULT":
                            Step step = widgetConfig.step;
                            // widgetId and storyIds are recorded before the resources load, so a
                            // check that runs in the meantime compares against this config.
                            widgetId = widgetConfig.widgetId;
                            storyIds.clear();
                            // loadView runs only after FlowStepPresenter reports that the step's
                            // resources are loaded.
                            FlowStepPresenter.loadFlowResources(this.getContext(), step, () -> {
                                loadView(step);
                                resetPreloadedHeight();
                                //Register callback to listen for changes in liquid attributes
                                if (step.liquidAttributes.size() > 0) {
                                    // A monitor is started only when the step has liquid attributes.
                                    // Changed or new values are merged into step.extras and trigger a
                                    // rebuild. A key whose new value is null is always treated as
                                    // changed.
                                    AttributeMonitor.start(new AttributeMonitor(step.liquidAttributes, newMap -> {
                                        boolean didChange = false;
                                        // Example: extras holds {name: "A"} and newMap holds
                                        // {name: "A", city: "X"}. The name values are equal, but
                                        // city has no original, so it is stored and didChange
                                        // becomes true; the step is rebuilt once after the loop.
                                        for (String key : newMap.keySet()) {
                                            String original = step.extras.containsKey(key) ? step.extras.get(key) : null;
                                            if (original == null || !original.equals(newMap.get(key))) {
                                                didChange = true;
                                                step.extras.put(key, newMap.get(key));
                                            }
                                        }
                                        if (didChange) {
                                            loadView(step);
                                        }
                                    }));
                                }

                                // The "show" event is sent only the first time a widget id
                                // renders. The id is added after the call, so later renders of any
                                // instance skip it.
                                if (!shownWidgetIds.contains(widgetConfig.widgetId)) {
                                    //Add for shown events
                                    PlotlineApiCalls.sendFlowActionWithoutReward(
                                            widgetConfig.widgetId,
                                            step.stepId,
                                            null,
                                            "show",
                                            "",
                                            false,
                                            null
                                    );

                                    shownWidgetIds.add(widgetConfig.widgetId);
                                }

                            });
                            break;
                        case "STORIES":
                            // The ids are taken from the story groups; they are what a later
                            // checkForWidgetChange compares.
                            storyIds = ButtonStyler.getStoryIds(widgetConfig.storyConfig.storyGroups);
                            // What a DEFAULT widget recorded no longer stands for what is shown.
                            widgetId = null;
                            renderStories(widgetConfig);
                            break;
                    }
                } else {
                    // No widget configured or no flow
                    DebugHelper.log("No widget configured for " + elementId);
                    // With nothing configured, the recorded ids are forgotten so a later check
                    // compares against an empty state. The reserved height is also dropped, and
                    // the listener gets 0,0.
                    resetState();
                    resetPreloadedHeight();
                    if (listener != null) {
                        listener.onWidgetReady(0, 0);
                    }
                }
            }));
        }
    }

    // checkForWidgetChange accepts a callback function that gets called with a boolean when the check is complete
    public void checkForWidgetChange(PlotlineWidgetChangeListener changeListener) {
        // The comparison is made against the fields last recorded by renderView: widgetId for
        // DEFAULT and storyIds for STORIES. Any widgetType other than these two never calls the
        // changeListener.
        TaskRunner.execute(new WidgetFetchTask(this.getContext(), elementId, widgetConfig -> {
            if (widgetConfig != null && (widgetConfig.step != null ||  widgetConfig.storyConfig.enabled)) {
                switch (widgetConfig.widgetType) {
                    case "DEFAULT":
                        if (changeListener != null) {
                            // Objects.equals handles a null on either side. For example, a
                            // recorded "w1" against a fetched "w2" reports true, and "w1" against
                            // "w1" reports false.
                            changeListener.didWidgetChange(!Objects.equals(widgetConfig.widgetId, widgetId));
                        }
                        break;
                    case "STORIES":
                        // Set equality ignores order, so {a, b} against {b, a} reports false;
                        // adding or removing any story id reports true.
                        Set<String> newStoryIds = ButtonStyler.getStoryIds(widgetConfig.storyConfig.storyGroups);
                        if (!storyIds.equals(newStoryIds) && changeListener != null) {
                            changeListener.didWidgetChange(true);
                        } else if (changeListener != null) {
                            changeListener.didWidgetChange(false);
                        }
                }
            }
            else {
                // No widget configured or no flow, but might have changed from existing to none,
                // so tell caller that that widget has changed
                if (changeListener != null) {
                    // This branch reports true even when nothing was shown before, so a ready
                    // signal re-runs renderView, which ends in 0,0 again.
                    changeListener.didWidgetChange(true);
                }
            }
        }));
    }

    /**
     * Builds the step's view on the main thread. The click handler passed to StepViewBuilder
     * carries out the secondary action and then records a click event.
     */
    public void loadView(Step step) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnableCode = () -> {
            currentView = StepViewBuilder.buildFlowView(this.getContext(), step, (primaryEvent, primaryLabel, secondaryEvent, secondaryLabel, platformString, keepOpen, selectionMapString) -> {
                // Stays null unless the secondary event is REWARD; it is then sent as the
                // selection map of the click event.
                String selectionMap = null;
                if (secondaryEvent != null) {
                    switch (secondaryEvent) {
                        case "REDIRECT":
                            // Opens secondaryLabel as a URI with ACTION_VIEW from the visible
                            // activity, but only when the platform string is "ANDROID".
                            if (secondaryLabel != null && platformString.equals("ANDROID")) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(secondaryLabel));
                                    Activity activity = Track.getVisibleActivity(this.getContext());
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "REQUEST_PUSH_PERMISSION":
                            // The label's content is not used here; a null label alone stops the
                            // permission request.
                            if (secondaryLabel != null) {
                                try {
                                    Activity activity = Track.getVisibleActivity(this.getContext());
                                    PlotlinePush.requestPushPermission(activity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "REDIRECT_TO_SETTINGS":
                            if (secondaryLabel != null) {
                                try {
                                    Activity activity = Track.getVisibleActivity(this.getContext());
                                    PlotlinePush.redirectToSettings(activity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "COPY_TEXT":
                            if (secondaryLabel != null) {
                                try {
                                    // The label is JSON with copyText and copyToast. If copyText
                                    // is missing, the JSONException skips the copy; if only
                                    // copyToast is missing, the text is copied but no toast
                                    // appears.
                                    JSONObject secondaryLabelJSON = new JSONObject(secondaryLabel);
                                    //Secondary label will be a JSON Objet with copyText and copyToast strings
                                    Activity activity = Track.getVisibleActivity(this.getContext());
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Create a clipboard entry
                                    ClipData entry = ClipData.newPlainText("Plotline", secondaryLabelJSON.getString("copyText"));
                                    // Add the entry to the clipboard
                                    clipboard.setPrimaryClip(entry);
                                    Toast.makeText(activity, secondaryLabelJSON.getString("copyToast"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "TRACK_EVENT":
                            if (secondaryLabel != null) {
                                try {
                                    JSONObject eventData = new JSONObject(secondaryLabel);
                                    // eventName is required, and properties falls back to an empty
                                    // object when absent.
                                    String eventName = eventData.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (eventData.has("properties")) {
                                        properties = eventData.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, properties);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "REWARD":
                            if (secondaryLabel != null && platformString.equals("ANDROID")) {
                                // On Android the raw label becomes the click event's selection map
                                // instead of causing an action here.
                                selectionMap = secondaryLabel;
                            }
                            break;
                        case "IDENTIFY_USER":
                            if (secondaryLabel != null) {
                                try {
                                    // The whole label is parsed as JSON and passed to
                                    // Plotline.identify; text that does not parse is printed and
                                    // ignored.
                                    JSONObject identifyData = new JSONObject(secondaryLabel);
                                    Plotline.identify(identifyData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "CALLBACK":
                            if (secondaryLabel != null && platformString.equals("ANDROID")) {
                                try {
                                    // Each value is read with getString, which coerces numbers and
                                    // nested JSON to strings. The map is delivered only when a
                                    // redirect listener is set.
                                    JSONObject callBackData = new JSONObject(secondaryLabel);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> callbackMap = new HashMap<>();
                                        Iterator<String> keys = callBackData.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = callBackData.getString(key);
                                            callbackMap.put(key, value);
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(callbackMap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
                // A click is recorded for every non-null secondary event, including types not
                // handled above. The end flag is true only for END or REDIRECTANDEND.
                if (secondaryEvent != null) {
                    PlotlineApiCalls.sendFlowActionWithoutReward(
                            widgetId != null ? widgetId : "",
                            step.stepId,
                            null,
                            "click",
                            primaryLabel,
                            secondaryEvent.equals("END") || secondaryEvent.equals("REDIRECTANDEND"),
                            selectionMap
                    );
                }
            });
            // When the builder returns no view, the old children stay in place and the listener
            // gets 0,0.
            if (currentView == null) {
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }
                return;
            }
            this.removeAllViews();
            // The step is attached only if its clientElementId still equals this widget's
            // elementId when the runnable runs; the id may have been changed by setElementId while
            // the fetch was running.
            if (step != null && step.clientElementId != null && elementId != null && step.clientElementId.equals(elementId)) {
                this.addView(currentView);

                // As with the placeholder, the size is reported once, after the first layout,
                // including margins.
                currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
                        int viewWidth = currentView.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                        int viewHeight = currentView.getHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;

                        int dpWidth = (int)DimensionUtils.pxToDp(viewWidth);
                        int dpHeight = (int)DimensionUtils.pxToDp(viewHeight);

                        DebugHelper.log("Plotline Widget:" +  dpWidth + ", " + dpHeight);
                        if (listener != null) {
                            listener.onWidgetReady(dpWidth, dpHeight);
                        }
                    }
                });
            } else {
                // A config for another element clears the recorded ids and reports 0,0, so the
                // host can collapse the space.
                resetState();
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }
            }

        };
        // Posting to the main looper lets the fetch callback call this from any thread, while view
        // creation and attachment stay on the UI thread.
        mainHandler.post(runnableCode);
    }

    /**
     * Builds and attaches a StoriesView on the main thread. It uses the same element-id match and
     * the same size reporting as loadView.
     */
    public final void renderStories(WidgetConfig widgetConfig) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = () -> {
            // The reserved height is cleared before building, so the measured size comes from the
            // stories content and its padding.
            resetPreloadedHeight();
            currentView = new StoriesView(this.getContext(), widgetConfig);
            this.removeAllViews();
            if (widgetConfig.clientElementId != null && elementId != null && widgetConfig.clientElementId.equals(elementId)) {
                this.addView(currentView);
                // Apply the configured padding
                int top = (int)DimensionUtils.dpToPx(widgetConfig.storyConfig.style.padding[0]);
                int right = (int)DimensionUtils.dpToPx(widgetConfig.storyConfig.style.padding[1]);
                int bottom = (int)DimensionUtils.dpToPx(widgetConfig.storyConfig.style.padding[2]);
                int left = (int)DimensionUtils.dpToPx(widgetConfig.storyConfig.style.padding[3]);

                currentView.setPadding(left, top, right, bottom);
                // Set observer for view height and width
                currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
                        int viewWidth = currentView.getWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                        int viewHeight = currentView.getHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;

                        int dpWidth = (int)DimensionUtils.pxToDp(viewWidth);
                        int dpHeight = (int)DimensionUtils.pxToDp(viewHeight);

                        DebugHelper.log("Plotline Widget:" +  dpWidth + ", " + dpHeight);
                        if (listener != null) {
                            listener.onWidgetReady(dpWidth, dpHeight);
                        }
                    }
                });

            } else {
                // A config whose clientElementId does not match clears the recorded ids and
                // reports a 0,0 size.
                resetState();
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public interface ReadyCallback {
        void onReady();
    }

}
