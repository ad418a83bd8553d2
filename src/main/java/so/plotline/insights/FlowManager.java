/*
 * Shows campaign flow steps on Android screens and handles what the user does with them.
 * showStudyIfNeeded sets a shared study-shown flag, waits the step's delay, loads its resources
 * and calls showFlow. showFlow records the step as current, builds one action listener for it and
 * finds its anchor view; showFlowView then builds the view for the step type and hands a FlowView
 * wrapper to the ready listener. User actions come back through that listener: it drops stale
 * actions, dismisses the view, runs the effect, clears the flag, asks for the next ready step and
 * reports the action. A separate path shows a floating capture button for test users.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.Haptics;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetView;
import so.plotline.insights.FlowViews.FloaterView;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.ModalView.ModalView;
import so.plotline.insights.FlowViews.PipVideoView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.ChangeNotifier;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowStepPresenter;
import so.plotline.insights.Helpers.IdentifierStore;
import so.plotline.insights.Models.ActionTarget;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Modal.ModalDialog;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Tasks.ElementPositionsTask;
import so.plotline.insights.Tasks.ScheduledTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Lazily created singleton; its instance fields describe the one step on screen, and the static
 * methods reach them through getInstance.
 */
public class FlowManager {
    /**
     * Created on the first getInstance call and reused by every static method afterwards.
     */
    public static FlowManager instance;
    /**
     * The focus listener registered last by attachTestListener; while it is null,
     * attachTestListener shows the floating button directly.
     */
    public static ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;
    /**
     * Wrapper of the step view on screen; the action listener calls dismiss on it when an action
     * requires dismissal.
     */
    public FlowView flowView = null;
    /**
     * Cancelled at the start of every action that passes the step-id check.
     */
    public ScheduledTask pendingTask = null;
    /**
     * Set by showFlow before the anchor view is looked up, so actions can be matched against it
     * through getCurrentStepId.
     */
    public Step currentFlowStep = null;
    public StepListener stepListener = null;
    /**
     * Reset to null by showStudyIfNeeded each time a new step is scheduled.
     */
    public RectF lastRect = null;
    public float offsetX = 0;
    public float offsetY = 0;

    public static FlowManager getInstance() {
        if (instance == null) {
            instance = new FlowManager();
        }

        return instance;
    }

    /**
     * Returns an empty string when there is no step or it has no id, so callers can compare with
     * equals without a null check. For example, an action for "s1" with no current step compares
     * "s1" with "" and is dropped.
     */
    public static String getCurrentStepId() {
        if (getInstance().currentFlowStep != null && getInstance().currentFlowStep.stepId != null)
            return getInstance().currentFlowStep.stepId;
        else
            return "";
    }

    /**
     * Removes one leading "a:" so screen names read plainly: "a:Home" becomes "Home", "Home" stays
     * as is, and null becomes "".
     */
    public static String stripPagePrefix(String currentPage) {
        if (currentPage == null) {
            return "";
        }

        if (currentPage.startsWith("a:")) {
            currentPage = currentPage.substring(2);
        }

        return currentPage;
    }

    /**
     * Marks the user as a test user only when the page-capture map holds true for this id, then
     * attaches the focus listener to the resumed activity. A missing map, missing id or false
     * value does nothing; a value that is not a Boolean fails the cast and is caught here.
     */
    public static void enableTestUser(String userId) {
        try {
            JSONObject pageCaptureUsers = Plotline.getInstance().getPageCaptureUsers();
            if (pageCaptureUsers != null && pageCaptureUsers.has(userId) && (Boolean) pageCaptureUsers.get(userId)){
                Plotline.getInstance().setIsTestUser(true);
                attachTestListener(Plotline.getInstance().getResumedActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the capture dialog and wires its button and screen-name label. Any exception, such as
     * a missing label view, is printed and the rest of the setup is skipped.
     */
    public static void showFloatingButton(Activity activity) {
        try {
            // Read before the dialog is fetched and shown, so it tells whether an earlier call
            // showed it and which state to display.
            boolean previouslyShown = ModalDialog.wasShown();
            ModalDialog modalDialog = ModalDialog.getInstance(activity);
            if(!modalDialog.isShowing())
                modalDialog.show();
            if(previouslyShown)
                modalDialog.restoreState();
            else
                modalDialog.showInitialState();

            // A tap hides the dialog, then a scheduled task takes a screenshot, collects all
            // element positions and runs ElementPositionsTask with both. Its completion callback
            // shows the dialog again.
            modalDialog.captureButton.setOnClickListener(v -> {
                if(modalDialog.isShowing())
                    modalDialog.dismiss();
                TaskRunner.execute(new ScheduledTask(() ->
                        PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(activity, bitmap -> {
                    PlotlineInternal.getInstance().getViewPositionCallback().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                        @Override
                        public void onPositionsReady(JSONArray elements) {
                            new ElementPositionsTask(activity, () -> {
                                modalDialog.show();
                            }, bitmap, elements).execute();
                        }
                    });
                })
                , 1));
            });

            // The label starts with the current page name and is then updated through the page
            // listener on each page change, using the same prefix stripping.
            TextView screenNameText = modalDialog.findViewById(R.id.plotlinefloatingbutton_screen_name);
            screenNameText.setText(stripPagePrefix(Plotline.getInstance().getCurrentPage()));
            Plotline.getInstance().setCurrentPageListener(clientPageId -> {
                screenNameText.setText(stripPagePrefix(clientPageId));
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The floating button is shown directly only the first time, while no focus listener exists
     * yet. Each later call puts a new focus listener in place of the last one, which shows it
     * again when the activity gains focus.
     */
    public static void attachTestListener(Activity activity) {
        // Does nothing for users who are not test users, so enableTestUser must set the flag
        // before calling this.
        if (Plotline.getInstance().getIsTestUser()) {
            ChangeNotifier.getInstance().notifyChanged();
            if (windowFocusListener == null) {
                showFloatingButton(activity);
            }

            // Window focus listeners on a ViewTreeObserver exist only from API 18. Below that no
            // listener is registered, windowFocusListener stays null, and every call shows the
            // button directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                View activityContent = activity.findViewById(android.R.id.content);
                // The activity is held weakly, so the static listener does not keep it alive.
                WeakReference<Activity> activityReference = new WeakReference<>(activity);
                // The previous listener is removed from this activity's view tree before the
                // static field is replaced, so one activity does not collect several listeners
                // across calls.
                activityContent.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
                windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener(){

                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        Activity focusedActivity = activityReference.get();
                        // The test-user flag is read again when focus returns, so clearing it
                        // later stops the button from reappearing. A collected activity is
                        // skipped.
                        if (hasFocus && focusedActivity != null && Plotline.getInstance().getIsTestUser()) {
                            showFloatingButtonOnFocus(focusedActivity);
                        }
                    }
                };
                activityContent.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
            }
        }
    }

    /**
     * Returns the view for a step's anchor, or null. An empty fragment id or a framework other
     * than NATIVE searches the whole content view. Otherwise the overlapping fragments are tried
     * in order and the first match wins, with the native dialog fragment as a fallback. A match
     * can still be dropped if another fragment overlaps it.
     */
    public static View findElementInActivity(Activity currentActivity, String targetFragmentId, String targetElementId, ClientElementSelector clientElementSelector) {
        DebugHelper.log("Finding Element Id: " + targetElementId + "with FragmentId: " + targetFragmentId + "in function getElementInActivity");

        if(currentActivity == null) return null;
        View targetView = null;
        boolean foundInDialogFragment = false;

        if (targetFragmentId.equals("") || !Plotline.getInstance().getFramework().equals("NATIVE")) {
            targetView = ButtonStyler.findElement(currentActivity, currentActivity.findViewById(android.R.id.content), targetElementId, clientElementSelector);
        }
        else {
            try {
                for (Fragment fragment : ButtonStyler.getOverlappingFragments()) {
                    Fragment current = fragment;
                    // A NavHostFragment is swapped for its primary navigation fragment unless the
                    // target is the host itself. For example, a target "HomeFragment" shown inside
                    // a nav host is matched by the inner fragment's simple class name.
                    if (current instanceof NavHostFragment && !targetFragmentId.equals("NavHostFragment")) {
                        current = ((NavHostFragment)current).getChildFragmentManager().getPrimaryNavigationFragment();
                    }
                    // Skips fragments whose simple class name differs, that are hidden, or that
                    // have no view yet.
                    if (current == null || !current.getClass().getSimpleName().equals(targetFragmentId) || !current.isVisible() || current.getView() == null) {
                        continue;
                    }
                    targetView = ButtonStyler.findElement(currentActivity, current.getView(), targetElementId, clientElementSelector);
                    if (targetView != null) {
                        DebugHelper.log("Found element in fragment: " + targetFragmentId);
                        break;
                    }
                }
                // The dialog fragment is tried only when no fragment gave a view and its class
                // name matches. The flag is set on a name match even if findElement returns null.
                if(targetView == null) {
                    DialogFragment dialogFragment = PlotlineInternal.findNativeDialogFragment();
                    if(dialogFragment != null && dialogFragment.getClass().getSimpleName().equals(targetFragmentId)) {
                        targetView = ButtonStyler.findElement(currentActivity, dialogFragment.getView(), targetElementId, clientElementSelector);
                        foundInDialogFragment = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only views found outside a dialog fragment get the overlap check, and only when overlap
        // detection is turned on. A covered view is reported as not found.
        if(targetView != null && !foundInDialogFragment && Plotline.getInstance().getShouldDetectOverlappingFragments() && ButtonStyler.isFragmentOverlapping(targetView, targetFragmentId, ButtonStyler.getFragmentRects())) {
            return null;
        }

        return targetView;
    }

    /**
     * Creates the step's audio player and haptics, builds the action listener that shares them,
     * records the step and listener on the singleton, then finds the step's anchor. Depending on
     * the step type and target, it either shows the view or reports null to viewReadyListener.
     */
    public static void showFlow(Activity activity, Step flowStep, StepListener stepListener, FlowViewReadyListener viewReadyListener) {
        StepAudioPlayer stepAudioPlayer = new StepAudioPlayer(activity, flowStep);
        Haptics haptics = new Haptics(activity, flowStep);

        FlowActionListener actionListener = new FlowActionListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                // Actions from a step that is no longer current are ignored, unless the step is a
                // claims-page step.
                if (!stepId.equals(FlowManager.getCurrentStepId()) && !flowStep.isClaimsPageStep) {
                    return;
                }
                if (getInstance().pendingTask != null) {
                    getInstance().pendingTask.cancel(true);
                }

                // Only requireDismiss dismisses the view here; when isDismissed alone is true the
                // view is not dismissed by this listener, but audio, haptics and flag cleanup
                // still run.
                if (getInstance().flowView != null && requireDismiss) {
                    try {
                        getInstance().flowView.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if ((isDismissed || requireDismiss) && stepAudioPlayer.isPlaying) {
                    stepAudioPlayer.stop();
                }

                if (isDismissed || requireDismiss) {
                    haptics.cancel();
                }

                // These are read when the action fires, not when the step was shown.
                String flowId = Plotline.getInstance().getFlowStore().currentFlowId;
                String flowStepId = flowStep.stepId;
                String journeyId = Plotline.getInstance().getFlowStore().currentJourneyId;
                String reward = null;

                // Resolved copies are used for the switch, while the original effect is kept for
                // the report at the end.
                String resolvedEffect = effect;
                String resolvedTarget = target;
                String resolvedPlatform = platform;
                // dismissed without an explicit effect: use the layout's configured action
                if (effect == null && isDismissed) {
                    // Because effect stays null in this case, the fallback effect runs but no flow
                    // action is reported to the API.
                    ActionTarget dismissAction = flowStep.layout.onAction;
                    resolvedEffect = dismissAction.effect;
                    resolvedTarget = dismissAction.target;
                    resolvedPlatform = dismissAction.platform;
                }

                // A null effect maps to "", which matches no case, so only the dismissal handling
                // below runs.
                switch (resolvedEffect != null ? resolvedEffect : "") {
                    // The target is a JSON object with copyText and copyToast. For example,
                    // {"copyText":"CODE10","copyToast":"Copied"} puts CODE10 on the clipboard and
                    // shows "Copied". If copyToast is missing, the clipboard is already set before
                    // the caught exception.
                    case "COPY_TEXT":
                        if (resolvedTarget != null) {
                            try {
                                JSONObject copyTextJSON = new JSONObject(resolvedTarget);
                                ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData data = ClipData.newPlainText("Plotline", copyTextJSON.getString("copyText"));
                                cm.setPrimaryClip(data);
                                Toast.makeText(activity, copyTextJSON.getString("copyToast"), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // The target is parsed as a JSON object of user attributes and passed to
                    // identify; text that is not JSON is caught and printed.
                    case "IDENTIFY_USER":
                        if (resolvedTarget != null) {
                            try {
                                JSONObject identifyJSON = new JSONObject(resolvedTarget);
                                Plotline.identify(identifyJSON);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // A non-null target is required even though its content is not used; the same
                    // holds for REDIRECT_TO_SETTINGS below.
                    case "REQUEST_PUSH_PERMISSION":
                        if (resolvedTarget != null) {
                            try {
                                PlotlinePush.requestPushPermission(activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "REDIRECT_TO_SETTINGS":
                        if (resolvedTarget != null) {
                            try {
                                PlotlinePush.redirectToSettings(activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // A non-empty target is passed to the step listener as data with the step id;
                    // an empty target does nothing.
                    case "SKIP":
                        if (resolvedTarget != null && !resolvedTarget.equals("")) {
                            if (stepListener != null) {
                                stepListener.onStepCallbackWithData(flowStep.stepId, resolvedTarget);
                            }
                        }
                        break;
                    // No break: the step callback fires first, then control falls through to
                    // REDIRECT with the same target.
                    case "REDIRECTANDEND":
                        if (stepListener != null) {
                            stepListener.onStepCallback(flowStep.stepId);
                        }
                    case "REDIRECT":
                        // Runs only for the ANDROID platform. A registered redirect-URL listener
                        // receives the target; without one, the target is opened as a URI with an
                        // ACTION_VIEW intent.
                        if (resolvedTarget != null && resolvedPlatform.equals("ANDROID")) {
                            try {
                                if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                    Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(resolvedTarget);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(resolvedTarget));
                                    activity.startActivity(i);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // The target needs eventName and may have properties. For example,
                    // {"eventName":"promo_seen"} is tracked with an empty properties object.
                    case "TRACK_EVENT":
                        if (resolvedTarget != null) {
                            try {
                                JSONObject eventJSON = new JSONObject(resolvedTarget);
                                String eventName = eventJSON.getString("eventName");
                                JSONObject eventProperties = new JSONObject();
                                if (eventJSON.has("properties")) {
                                    eventProperties = eventJSON.getJSONObject("properties");
                                }
                                Plotline.track(eventName, eventProperties);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // The target names a campaign by flowId and may carry a userRewardId that is
                    // forwarded as a trigger property.
                    case "LAUNCH_CAMPAIGN":
                        if (resolvedTarget != null) {
                            try {
                                JSONObject launchJSON = new JSONObject(resolvedTarget);
                                String campaignId = launchJSON.getString("flowId");
                                String userRewardIdForLaunch = null;
                                if (launchJSON.has("userRewardId")) {
                                    userRewardIdForLaunch = launchJSON.getString("userRewardId");
                                }

                                // This break leaves the switch, not a loop, so dismissal cleanup
                                // and the API report below still run for an empty flowId.
                                if(campaignId.isEmpty()) {
                                    break;
                                }

                                // An id not found in the flow store launches nothing.
                                Flow subFlow = Plotline.getInstance().getFlowStore().getFlow(campaignId);
                                JSONObject subFlowProps = new JSONObject();
                                if(userRewardIdForLaunch != null) {
                                    subFlowProps.put("userRewardId", userRewardIdForLaunch);
                                }

                                if(subFlow != null) {
                                    // A closing step frees the screen before the trigger, which
                                    // skips campaigns while a step is marked shown.
                                    if (requireDismiss || isDismissed)
                                        Plotline.getInstance().setStudyShown(false);
                                    // The campaign is triggered on the currently resumed activity,
                                    // not necessarily the one this step was shown on.
                                    Track.triggerCampaigns(Arrays.asList(new Campaign[]{subFlow}), null, null, subFlowProps, Plotline.getInstance().getResumedActivity(), true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "REWARD":
                        // For the ANDROID platform, the step's reward id is stored and the target
                        // becomes the reward value sent with the API report below.
                        if (resolvedTarget != null && resolvedPlatform.equals("ANDROID")) {
                            IdentifierStore.getInstance().addUserRewardId(flowStep.userRewardId);
                            reward = resolvedTarget;
                        }
                        break;
                    // No break: the step callback fires first, then control falls through to
                    // CALLBACK.
                    case "CALLBACKANDEND":
                        if (stepListener != null) {
                            stepListener.onStepCallback(flowStep.stepId);
                        }
                    case "CALLBACK":
                        if (resolvedTarget != null && resolvedPlatform.equals("ANDROID")) {
                            try {
                                // The target must be a JSON object; each value is read as a string
                                // into the map, and the map reaches the app only if a redirect
                                // listener is registered.
                                JSONObject callbackJSON = new JSONObject(resolvedTarget);
                                if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                    HashMap<String, String> callbackData = new HashMap<>();
                                    Iterator<String> iterator = callbackJSON.keys();
                                    while(iterator.hasNext()) {
                                        String key = iterator.next();
                                        callbackData.put(key, callbackJSON.getString(key));
                                    }
                                    Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(callbackData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "END":
                        if (stepListener != null) {
                            stepListener.onStepCallback(flowStep.stepId);
                        }
                        break;
                }
                // Any closing action frees the study-shown flag (claims-page steps keep it) and
                // then asks the flow store to show the next ready step.
                if ((requireDismiss || isDismissed)) {
                    if(!flowStep.isClaimsPageStep)
                        Plotline.getInstance().setStudyShown(false);
                    getInstance().trackStepDismissOrShown(flowStep, false);
                }

                // Reported only for actions with their own effect; the ended flag is true for END,
                // REDIRECTANDEND and CALLBACKANDEND, and false for every other effect.
                if(effect != null) {
                    PlotlineApiCalls.sendFlowActionWithReward(flowId, flowStepId, journeyId, "click", action,
                            effect.equals("END") || effect.equals("REDIRECTANDEND") || effect.equals("CALLBACKANDEND"),
                            reward, flowStep.userRewardId);
                }
            }
        };

        // Set before the anchor lookup, which may finish later, so actions from the new view pass
        // the step-id check.
        getInstance().currentFlowStep = flowStep;
        getInstance().stepListener = stepListener;
        // Supported step types hand placement, margin checks and view creation to
        // ViewPlacementHandler.
        if (Step.SUPPORTED_TYPES.contains(flowStep.stepType)) {
            PlotlineInternal.getInstance().getViewPositionCallback()
                    .getViewPosition(
                            activity,
                            flowStep.clientFragmentId,
                            flowStep.clientElementId,
                            flowStep.clientElementSelector,
                            new ViewPlacementHandler(viewReadyListener, stepAudioPlayer, haptics, flowStep, activity, stepListener, actionListener)
                    );
        } else {
            // A step with no element id and no valid selector has no anchor and is shown at once.
            if (flowStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(flowStep.clientElementSelector)) {
                showFlowView(flowStep, activity, actionListener, viewReadyListener, stepAudioPlayer, haptics);
            } else {
                PlotlineInternal.getInstance().getViewPositionCallback()
                        .getViewPosition(activity, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector, new PlotlineViewPositionCompleteListener() {
                            @Override
                            public void onViewReady(ViewPosition viewPosition) {
                                // No anchor was found: the ready listener gets a null view with
                                // the audio player and haptics.
                                if (viewPosition == null) {
                                    viewReadyListener.onFlowViewReady(null, stepAudioPlayer, haptics);
                                    return;
                                }

                                RectF rect = viewPosition.toRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
                                RectF immutableRect = viewPosition.toRect(flowStep.layout.offsetX, flowStep.layout.offsetY);

                                // if it's not within the margins the step is skipped
                                if (!DimensionUtils.isWithinMargins(activity, rect, flowStep.marginFilter)) {
                                    if (stepListener != null) {
                                        stepListener.onStepCallback(flowStep.stepId);
                                    }
                                    viewReadyListener.onFlowViewReady(null, stepAudioPlayer, haptics);
                                    return;
                                }
                                if (immutableRect == null || rect == null) {
                                    viewReadyListener.onFlowViewReady(null, stepAudioPlayer, haptics);
                                } else {
                                    showFlowView(flowStep, activity, actionListener, viewReadyListener, stepAudioPlayer, haptics);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Builds the view for the step type and passes it to the ready listener as a FlowView that
     * forwards show, dismiss, isShowing and onAction. If view creation returns null, the listener
     * gets null for all three arguments. A step type that matches no case reaches no listener
     * call.
     */
    public static void showFlowView(Step flowStep, Activity activity, FlowActionListener actionListener, FlowViewReadyListener viewReadyListener, StepAudioPlayer stepAudioPlayer, Haptics haptics) {
        switch (flowStep.stepType) {
            case "BOTTOMSHEET": {
                BottomSheetView bottomSheetView = BottomSheetView.create(activity, flowStep, actionListener);
                if (bottomSheetView == null) {
                    viewReadyListener.onFlowViewReady(null, null, null);
                    return;
                }
                // Each wrapper's onAction passes straight to the listener built in showFlow, so
                // all step types share one action path.
                viewReadyListener.onFlowViewReady(new FlowView() {

                    @Override
                    public void show() {
                        bottomSheetView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            bottomSheetView.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return bottomSheetView != null && bottomSheetView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                        }
                    }
                }, stepAudioPlayer, haptics);
            }
            break;
            case "FLOATER": {
                FloaterView floaterView = FloaterView.create(activity, flowStep, actionListener);
                if (floaterView == null) {
                    viewReadyListener.onFlowViewReady(null, null, null);
                    return;
                }
                viewReadyListener.onFlowViewReady(new FlowView() {

                    @Override
                    public void show() {
                        floaterView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            floaterView.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return floaterView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                        }
                    }
                }, stepAudioPlayer, haptics);
            }
            break;
            case "MODAL": {
                ModalView modalView = ModalView.create(activity, flowStep, actionListener);
                if (modalView == null) {
                    viewReadyListener.onFlowViewReady(null, null, null);
                    return;
                }
                viewReadyListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        try {
                            modalView.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void dismiss() {
                        try {
                            modalView.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return modalView != null && modalView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                        }
                    }
                }, stepAudioPlayer, haptics);
            }
            break;
            case "FULLPAGECONTENT":
            // Both full-page types share one dialog.
            case "FULLPAGEMODAL": {
                FullPageDialog fullPageDialog = FullPageDialog.create(activity, flowStep, actionListener);
                if (fullPageDialog == null) {
                    viewReadyListener.onFlowViewReady(null, null, null);
                    return;
                }
                viewReadyListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        fullPageDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            fullPageDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return fullPageDialog != null && fullPageDialog.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                        }
                    }
                }, stepAudioPlayer, haptics);
            }
            break;
            // The step and listener are passed to FlowActivity through a static setter before the
            // intent is started, since nothing is created ahead of time that could fail.
            case "ACTIVITY": {
                Intent intent = new Intent(activity, FlowActivity.class);
                FlowActivity.setFlowStepAndActionListener(flowStep, actionListener);
                viewReadyListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        activity.startActivity(intent);
                        // The study-shown flag is cleared as soon as the activity is started, not
                        // when it is dismissed.
                        Plotline.getInstance().setStudyShown(false);
                    }

                    @Override
                    public void dismiss() {
                        FlowActivity.dismissActivity();
                    }

                    @Override
                    public boolean isShowing() {
                        return FlowActivity.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                        }
                    }
                }, stepAudioPlayer, haptics);
            }
            break;
            case "PIPVIDEO": {
                // PipVideoView.create takes the listener before the step, unlike the other create
                // calls.
                PipVideoView pipVideoView = PipVideoView.create(activity, actionListener, flowStep);
                if (pipVideoView == null) {
                    viewReadyListener.onFlowViewReady(null, null, null);
                    return;
                }
                viewReadyListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        pipVideoView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pipVideoView.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return pipVideoView != null && pipVideoView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                        }
                    }
                }, stepAudioPlayer, haptics);
            }
        }
    }

    /**
     * The shared flag keeps one step pending or shown at a time. It is set before scheduling, so a
     * second call during the delay returns at once. Once set, only a dismissal or the cases above
     * clear it.
     */
    public static void showStudyIfNeeded(Activity activity, Step flowStep, StepListener stepListener) {
        if (Plotline.getInstance().getStudyShown()) {
            return;
        }

        Plotline.getInstance().setStudyShown(true);
        getInstance().lastRect = null;
        // After the step's delay, resources are loaded first; the step is shown only in their
        // completion callback.
        TaskRunner.execute(new ScheduledTask(() -> {
            FlowStepPresenter.loadFlowResources(activity, flowStep,
                    () -> {
                        Activity targetActivity = activity;
                        // a paused native activity hands over to the currently resumed one
                        if (targetActivity instanceof FragmentActivity && ((FragmentActivity)targetActivity).getLifecycle().getCurrentState() != Lifecycle.State.RESUMED &&
                                Plotline.getInstance().getFramework().equals("NATIVE") && Plotline.getInstance().getResumedActivity() != null) {
                            targetActivity = Plotline.getInstance().getResumedActivity();
                        }
                        // The step is shown through StepRenderer as the ready listener, built with
                        // the same step and step listener.
                        showFlow(targetActivity, flowStep, stepListener, new StepRenderer(stepListener, flowStep));
                    });
        }, flowStep.delay));
    }

    /**
     * A shown step is reported through its flow's step listener, which also moves the flow on to
     * its next step. Once a step is dismissed, that next step shows at once if it is ready: one
     * with no trigger events and no target, or one anchored on the current page.
     */
    public void trackStepDismissOrShown(Step flowStep, boolean isShown) {
        if (isShown) {
            if (stepListener != null) {
                stepListener.onStepEnd(flowStep.stepId);
            }
            return;
        }
        Plotline.getInstance().getFlowStore().showStepIfReady(Plotline.getInstance().getResumedActivity(), null, false);
    }

    public static void showFloatingButtonOnFocus(Activity activity) {
        showFloatingButton(activity);
    }

    /**
     * Receives the built view, or null when the step cannot be shown; on a failed view creation
     * the audio player and haptics are null too.
     */
    public interface FlowViewReadyListener {
        void onFlowViewReady(FlowView flowView, StepAudioPlayer stepAudioPlayer, Haptics haptics);
    }

    public interface PageChangeListener {
        void onPageChanged(String clientPageId);
    }

    public interface StringCallback {
        void onCallback(String str);
    }

    /**
     * onStepEnd comes from trackStepDismissOrShown when a step is shown; onStepCallback comes from
     * the ending effects and the margin skip; onStepCallbackWithData comes from SKIP.
     */
    public interface StepListener {
        void onStepEnd(String flowStepId);
        void onStepCallback(String flowStepId);
        void onStepCallbackWithData(String flowStepId, String data);
    }

    public interface FlowActionListener {
        void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed);
    }

    /**
     * Common handle over every step view type, so the action listener can dismiss whichever one is
     * on screen.
     */
    public interface FlowView {
        void show();
        void dismiss();
        boolean isShowing();
        void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed);
    }
}
