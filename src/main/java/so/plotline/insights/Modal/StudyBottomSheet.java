/*
 * Shows a study's questions one at a time in an expanded bottom sheet dialog and carries out each
 * question's configured actions when it is answered. configure stores the study data and calls
 * renderQuestion, which installs the answer listener and adds the first question's view. Each
 * answer then picks the next index, posts the response, tracks completion on the last step, and
 * swaps in the next question view or a thank-you view, or dismisses the dialog. The static helpers
 * gather image and icon URLs, webview layouts marked for preloading, and font requests from the
 * shared ColorManager styles. Every dismissal resets the shared study-shown flag on Plotline.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ButtonStyler;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Network.PlotlineApiCalls;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Listeners.QuestionListener;

public class StudyBottomSheet extends BottomSheetDialog {
    public String studyId;
    public String thankYouScreenText;
    public Boolean hidePlotline;
    /**
     * Both answeredIndex and nextIndex index into this list, and an index equal to
     * questions.size() means the flow has ended.
     */
    public List<Question> questions;
    /**
     * Holds the view currently shown in the dialog layout; the listener removes its view before
     * replacing it, so it must always refer to what was added.
     */
    public QuestionView questionView;
    public QuestionListener answerListener;
    /**
     * Read as a plain boolean once the flow reaches its end, so it has to be set by then.
     */
    public Boolean showThankYouScreen;

    /**
     * The inflated layout supplies the plotline_scrollview and ll_dialog_layout views that
     * renderQuestion looks up, so content must be set before any rendering.
     */
    public StudyBottomSheet(@NonNull Context context) {
        super(context, R.style.plotline_modal);
        View contentView = LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null);
        setContentView(contentView);

        // Any dismissal, including the one in dismissSafely(), clears the shown flag on the shared
        // Plotline instance.
        setOnDismissListener(dialog -> {
            Plotline.getInstance().setStudyShown(false);
        });
    }

    /**
     * Rendering happens inside configure, so the returned dialog may already have been dismissed
     * if there were no questions or the first view could not be built.
     */
    public static StudyBottomSheet newInstance(Context context, String studyId, List<Question> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        StudyBottomSheet instance = new StudyBottomSheet(context);
        instance.configure(studyId, questions, showThankYouScreen, thankYouScreenText, hidePlotline);
        return instance;
    }

    public void configure(String studyId, List<Question> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;

        renderQuestion();
    }

    /**
     * Exceptions from dismiss are printed and dropped, so the answer flow can return or continue
     * normally after calling this.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the shared layout, defines the listener that drives every later step, then shows
     * question 0 or dismisses.
     */
    public void renderQuestion() {
        final NestedScrollView scrollView = findViewById(R.id.plotline_scrollview);

        LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);
        dialogLayout.setBackgroundColor(ColorManager.getColor(getContext(), ColorManager.backgroundColor, R.color.plotline_background));

        // A placeholder view keeps the field non-null even when the method returns early for an
        // empty question list.
        questionView = new QuestionView();

        // The listener receives the answered question's position and the ids of the selected
        // choices. A done signal closes the dialog without posting anything.
        answerListener = (questionType, answeredIndex, isDone, selectedIds) -> {
            int nextIndex;

            if (isDone) {
                dismissSafely();
                return;
            }

            // Parse all actions and store intents
            JSONArray questionActions = questions.get(answeredIndex).actions;
            nextIndex = answeredIndex + 1;
            String actionName = null, identifier = null;
            for (int i = 0; i < questionActions.length(); i++) {
                try {
                    JSONObject action = questionActions.getJSONObject(i);
                    String actionOn = action.getString("action");
                    String effect = action.getString("effect");
                    String platform = action.getString("platform");


                    if (actionOn.equals("SUBMIT")) {
                        if (effect.equals("SKIP") || effect.equals("TRACK_EVENT") || effect.equals("IDENTIFY_USER") || (effect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                            if (action.has("target")) {
                                actionName = effect;
                                identifier = action.getString("target");
                            }
                        } else if (effect.equals("END")) {
                            actionName = effect;
                        }
                    } else {
                        for (String choiceId : selectedIds) {
                            if (actionOn.equals(choiceId)) {
                                if (effect.equals("SKIP") || effect.equals("TRACK_EVENT") || effect.equals("IDENTIFY_USER") || (effect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                                    if (action.has("target")) {
                                        actionName = effect;
                                        identifier = action.getString("target");
                                    }
                                } else if (effect.equals("END")) {
                                    actionName = effect;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed action that lacks action, effect or platform stops the scan, but
                    // whatever was matched before it is kept.
                    e.printStackTrace();
                    break;
                }
            }

            // Now do all actions
            if (actionName != null) {
                switch (actionName) {
                    case "END":
                        // Jumping to questions.size() makes this answer the last one, so it is
                        // posted as final and the end-of-flow branch runs.
                        nextIndex = questions.size();
                        break;
                    // The target is itself a JSON string holding eventName and optional
                    // properties. Tracking leaves nextIndex at answeredIndex + 1.
                    case "TRACK_EVENT":
                        if (identifier != null) {
                            try {
                                JSONObject trackObject = new JSONObject(identifier);
                                String eventName = trackObject.getString("eventName");
                                JSONObject properties = new JSONObject();
                                if (trackObject.has("properties")) {
                                    properties = trackObject.getJSONObject("properties");
                                }
                                Plotline.track(eventName, properties);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // The target is a question id. The loop has no break, so later questions are
                    // still checked, and indexOf returns the first equal element. For example,
                    // answering index 0 with a target matching the question at index 3 gives
                    // nextIndex 3. With no matching id, nextIndex stays answeredIndex + 1.
                    case "SKIP":
                        if (identifier == null)
                            break;
                        for (Question q : questions) {
                            if (q.id.equals(identifier))
                                nextIndex = questions.indexOf(q);
                        }
                        break;
                    case "IDENTIFY_USER":
                        if (identifier != null) {
                            try {
                                // The target is parsed as the JSON object of user properties
                                // passed to identify.
                                JSONObject properties = new JSONObject(identifier);
                                Plotline.identify(properties);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "REDIRECT":
                        if (identifier != null) {
                            // Ending the flow here makes the response final before the redirect is
                            // launched below.
                            nextIndex = questions.size();
                        }
                        break;
                }
            }


            if (!isDone) {
                // Completion is tracked only when this answer ends the study, with the study's labels
                // attached when it is found in the store.
                Boolean isLastQuestion = nextIndex == questions.size();
                // Selected ids are copied into a JSONArray in the iteration order of selectedIds.
                JSONArray jsonSelectedIds = new JSONArray();

                for (Iterator<String> it = selectedIds.iterator(); it.hasNext(); ) {
                    String id = it.next();
                    jsonSelectedIds.put(id);
                }

                // The response is posted against the question that was just answered
                // (answeredIndex), not the next one; isLastQuestion reflects where the flow
                // goes after any END, SKIP or REDIRECT action has moved nextIndex.
                PlotlineApiCalls.sendStudyAnswer(studyId, questions.get(answeredIndex).id, jsonSelectedIds, isLastQuestion);
                if (isLastQuestion) {
                    try {
                        // Labels are only attached when the study is present in the shared store;
                        // otherwise eventProperties stays null.
                        Study study = Plotline.getInstance().getStudyStore().studies.get(studyId);
                        JSONObject eventProperties = null;
                        if (study != null) {
                            eventProperties = study.labels;
                        }
                        JSONObject trackingProps = new JSONObject();
                        trackingProps.put("studyId", studyId);

                        ButtonStyler.trackEvent("Plotline Study Completed", trackingProps, eventProperties);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The dialog is dismissed before the external view intent starts, and a successful
            // launch skips the thank-you screen. If the launch throws, control falls through to
            // the end-of-flow handling below.
            if (actionName != null && actionName.equals("REDIRECT") && identifier != null) {
                try {
                    dismissSafely();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(identifier));
                    getContext().startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Using >= covers both the exact end and any index past it.
            if (nextIndex >= questions.size()) { // Last question, check if thank you screen to be shown
                if (!showThankYouScreen) {
                    dismissSafely();
                    return;
                }
                dialogLayout.removeView(questionView.getView());

                // The thank-you view is built with the last question's index and the same
                // listener, so its later callback passes through this same code.
                ThankYouView thankYouView = new ThankYouView(getContext(), questions.size() - 1, thankYouScreenText, answerListener, hidePlotline);

                // Animation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(dialogLayout, new Fade(Fade.IN));
                }

                dialogLayout.addView(thankYouView);
            } else {
                dialogLayout.removeView(questionView.getView());
                questionView = new QuestionView(getContext(), nextIndex, questions, answerListener, hidePlotline);

                // Mandatory questions cannot be closed by tapping outside the sheet.
                setCanceledOnTouchOutside(!questions.get(nextIndex).mandatory);

                // Animation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(dialogLayout, new Fade(Fade.IN));
                }

                // A question whose view could not be built closes the dialog instead of leaving an
                // empty sheet.
                if (questionView.getView() != null) {
                    dialogLayout.addView(questionView.getView());

                    // Reset scroll view position
                    try {
                        scrollView.scrollTo(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissSafely();
                }
            }
        };

        // This check runs after the listener is assigned but before any view is added, so an empty
        // study never shows content.
        if (questions == null || questions.size() == 0) {
            dismissSafely();
            return;
        }

        questionView = new QuestionView(getContext(), 0, questions, answerListener, hidePlotline);
        if (questionView.getView() != null) {
            dialogLayout.addView(questionView.getView());
            setCanceledOnTouchOutside(!questions.get(0).mandatory);

            //Try to show as full sheet
            try {
                // The sheet is forced fully expanded so a long question is not cut off at the peek
                // height.
                BottomSheetBehavior behavior = getBehavior();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // A landscape width of -1 means no limit is set. Otherwise, in landscape only, the
                // width in dp is converted to pixels and caps the sheet's width.
                if (Plotline.getInstance().getStudyLandscapeWidth() != -1) {
                    if(getContext().getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE) {
                        int px = (int) DimensionUtils.dpToPx(Plotline.getInstance().getStudyLandscapeWidth());
                        behavior.setMaxWidth(px);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return;
        } else {
            dismissSafely();
        }
    }

    /**
     * Collects each question's non-empty image URL and then the url of every non-null choice icon,
     * in question order and without removing duplicates. A JSONException, such as an icon with no
     * url, ends the scan and returns only the URLs gathered so far.
     */
    public static List<String> collectAssetUrls(List<Question> questions) {
        List<String> urls = new ArrayList<>();

        try {
            for (Question question: questions) {
                if(question.imageUrl != null && !question.imageUrl.isEmpty()) {
                    urls.add(question.imageUrl);
                }
                for(int i = 0; i < question.choices.length(); i++) {
                    JSONObject jsonObject = question.choices.getJSONObject(i);
                    if(jsonObject.has("icon") && !jsonObject.isNull("icon")) {
                        // Add choice icons
                        JSONObject icon = jsonObject.getJSONObject("icon");
                        urls.add(icon.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Keeps only WEBVIEW layouts whose preloadWebview flag is set, in question order, and skips
     * questions with no layout.
     */
    public static List<Layout> getWebViewLayouts(List<Question> questions) {
        List<Layout> webViewLayouts = new ArrayList<>();
        for (Question question: questions) {
            if(question.layout != null && Objects.equals(question.layout.layoutType, "WEBVIEW")) {
                if(question.layout.preloadWebview) {
                    webViewLayouts.add(question.layout);
                }
            }
        }

        return webViewLayouts;
    }

    /**
     * Checks the title, description, option-text and button-text styles in that order, skips any
     * that are null, and keeps only requests whose isValid check passes.
     */
    public static List<FontRequest> collectFontRequests() {
        List<FontRequest> items = new ArrayList<>();

        List<Styles> allStyles = Arrays.asList(
                ColorManager.titleStyles,
                ColorManager.descriptionStyles,
                ColorManager.optionTextStyles,
                ColorManager.buttonTextStyles
        );

        for (Styles style: allStyles) {
            if (style == null) {
                continue;
            }
            FontRequest request = new FontRequest(style);
            if(request.isValid()) {
                items.add(request);
            }
        }

        return items;
    }
}
