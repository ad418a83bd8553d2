/*
 * Builds the view of one study question in a vertical layout and tracks what the user has picked.
 * Choice, scale and rating controls are views tagged with their choice id. Every tap rewrites
 * selectedIds and then calls refreshChoices, which restyles the views and rechecks whether the
 * finish button may be enabled. Text input instead keeps the trimmed text as its single entry.
 * Tapping the finish button passes a copy of selectedIds to the listener. Every choice outline is
 * derived from the configured button background colour.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Helpers.PlotlineViewHelper;
import so.plotline.insights.Listeners.QuestionListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

/**
 * Builds the view of one study question: optional image, title (with an asterisk when required),
 * description, the question's layout content, the answer controls for its type and the finish
 * button. The finish button tells the listener which choice ids were picked (for TEXT, the typed
 * text); a required question keeps it disabled until something is picked. getView is null when
 * the question can't be shown.
 */
public class QuestionView {
    /**
     * Used for rating stars: the picked star and every star before it take the filled colour, and
     * the rest take the empty one.
     */
    public static final int STAR_FILLED_COLOR = Color.parseColor("#FFC107");
    public static final int STAR_EMPTY_COLOR = Color.parseColor("#BDBDBD");

    public Context context;
    public int questionIndex;
    public List<Question> questions;
    public Question question;
    public QuestionListener listener;
    public Boolean hidePlotline = false;
    /**
     * For choice, scale and rating questions this holds choice ids; for TEXT it holds at most one
     * entry, the trimmed typed text. An empty list means nothing is picked.
     */
    public List<String> selectedIds = new ArrayList<>();
    /**
     * For choice and scale questions, index i here and in choiceRows refers to the same choice;
     * rating stars are added to this list only.
     */
    public List<TextView> choiceViews = new ArrayList<>();
    /**
     * The outlined, tappable view of each choice: the choice text itself, or its row when it has an
     * icon.
     */
    public List<View> choiceRows = new ArrayList<>();
    public EditText textInput;
    public TextView finishButton;
    public View view;

    /**
     * Builds nothing and leaves every field at its default, so view stays null.
     */
    public QuestionView() {}

    public QuestionView(Context context, int questionIndex, List<Question> questions, QuestionListener listener, Boolean hidePlotline) {
        this.context = context;
        this.questionIndex = questionIndex;
        this.questions = questions;
        this.listener = listener;
        // A null hidePlotline counts as false, so the branding line is shown.
        this.hidePlotline = hidePlotline != null && hidePlotline;
        try {
            // An index outside the list, or any error while building, leaves view null; getView
            // then reports a question that can't be shown.
            this.question = questions.get(questionIndex);
            this.view = buildView();
        } catch (Exception e) {
            e.printStackTrace();
            this.view = null;
        }
    }

    public View getView() {
        return view;
    }

    public View buildView() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        root.setPadding(padding, padding, padding, padding);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(12);
            root.addView(imageView, params);
            // Glide loads the image asynchronously, so the ImageView is added empty and filled
            // once the load finishes.
            Glide.with(context).load(question.imageUrl).into(imageView);
        }

        TextView titleView = new TextView(context);
        CharSequence title = PlotlineViewHelper.getQuestionTitle(context, question);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        PlotlineViewHelper.applyTextStyle(titleView, title.toString(), Color.BLACK, "TEXT_TYPE_TITLE");
        root.addView(titleView);

        if (question.description != null && !question.description.isEmpty()) {
            TextView descriptionView = new TextView(context);
            descriptionView.setText(question.description);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            PlotlineViewHelper.applyTextStyle(descriptionView, question.description, Color.DKGRAY, "TEXT_TYPE_DESCRIPTION");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(4);
            root.addView(descriptionView, params);
        }

        if (question.layout != null) {
            // VIDEO and WEBVIEW content: the loader shows until a video has been fetched.
            LinearLayout llContent = new LinearLayout(context);
            llContent.setOrientation(LinearLayout.VERTICAL);
            llContent.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(12);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            root.addView(llContent, params);
            ImageView loaderView = new ImageView(context);
            llContent.addView(loaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            PlotlineViewHelper.addQuestionView(context, llContent, loaderView, question);
        }

        View answerView = null;
        // An unknown type makes buildView return null, so the constructor stores a null view.
        // LAYOUT adds no answer controls but still gets a finish button.
        switch (question.type) {
            case Question.SINGLE_CHOICE:
            case Question.MULTIPLE_CHOICE:
                answerView = buildChoices();
                break;
            case Question.SCALE:
                answerView = buildScale();
                break;
            case Question.RATING:
                answerView = buildRating();
                break;
            case Question.TEXT:
                answerView = buildTextInput();
                break;
            case Question.LAYOUT:
                break;
            default:
                return null;
        }
        if (answerView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(12);
            root.addView(answerView, params);
        }

        finishButton = new TextView(context);
        // The last question gets Submit and every earlier one gets Next; with three questions,
        // index 2 shows Submit while indices 0 and 1 show Next.
        String buttonText = questionIndex < questions.size() - 1 ? "Next" : "Submit";
        finishButton.setText(buttonText);
        finishButton.setGravity(Gravity.CENTER);
        finishButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        finishButton.setPadding(dp(16), dp(12), dp(16), dp(12));
        PlotlineViewHelper.applyTextStyle(finishButton, buttonText,
                ColorManager.getColor(context, ColorManager.buttonTextColor, R.color.plotline_button_text), "TEXT_TYPE_BUTTON_TEXT");
        finishButton.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(16);
        root.addView(finishButton, buttonParams);
        // Called only once the button exists, so a required question starts with the button
        // disabled until an answer is picked.
        updateFinishButton();

        if (!hidePlotline) {
            // The branding goes last, below the finish button.
            root.addView(buildBranding(context));
        }
        return root;
    }

    public View buildChoices() {
        LinearLayout choicesLayout = new LinearLayout(context);
        choicesLayout.setOrientation(LinearLayout.VERTICAL);
        // Entries that are not JSON objects are skipped, and a missing id or text reads as an
        // empty string.
        for (int i = 0; i < question.choices.length(); i++) {
            JSONObject choice = question.choices.optJSONObject(i);
            if (choice == null) continue;
            final String choiceId = choice.optString("id");
            String choiceText = choice.optString("text");

            TextView choiceView = new TextView(context);
            choiceView.setText(choiceText);
            choiceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            choiceView.setGravity(Gravity.CENTER_VERTICAL);
            choiceView.setPadding(dp(12), dp(12), dp(12), dp(12));
            PlotlineViewHelper.applyTextStyle(choiceView, choiceText, Color.BLACK, "TEXT_TYPE_OPTION_TEXT");
            // The tag carries the choice id, so refreshChoices can match each view against
            // selectedIds.
            choiceView.setTag(choiceId);

            // Only an icon object with a non-empty url gets the icon row; any other icon value
            // falls through to a plain text row.
            if (choice.has("icon") && !choice.isNull("icon")) {
                JSONObject icon = choice.optJSONObject("icon");
                if (icon != null && !icon.optString("url").isEmpty()) {
                    ImageView iconView = new ImageView(context);
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(iconView, new LinearLayout.LayoutParams(dp(24), dp(24)));
                    row.addView(choiceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    row.setPadding(dp(12), 0, 0, 0);
                    Glide.with(context).load(icon.optString("url")).into(iconView);
                    // The row, not the text, is outlined and tapped, while the text view is still
                    // stored for its id tag. The continue keeps the plain version from being added
                    // as well.
                    addChoice(choicesLayout, row, choiceView, choiceId);
                    continue;
                }
            }
            addChoice(choicesLayout, choiceView, choiceView, choiceId);
        }
        return choicesLayout;
    }

    public void addChoice(LinearLayout choicesLayout, View rowView, TextView choiceView, String choiceId) {
        choiceViews.add(choiceView);
        choiceRows.add(rowView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        choicesLayout.addView(rowView, params);
        rowView.setBackground(choiceBackground(false));
        // Multiple choice toggles this id in or out. Any other type keeps exactly one id,
        // replacing the previous pick.
        rowView.setOnClickListener(v -> {
            if (question.type.equals(Question.MULTIPLE_CHOICE)) {
                if (selectedIds.contains(choiceId)) {
                    selectedIds.remove(choiceId);
                } else {
                    selectedIds.add(choiceId);
                }
            } else {
                selectedIds.clear();
                selectedIds.add(choiceId);
            }
            refreshChoices();
        });
    }

    /**
     * A row of numbered boxes, one per choice; one can be picked.
     */
    public View buildScale() {
        LinearLayout scaleLayout = new LinearLayout(context);
        scaleLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < question.choices.length(); i++) {
            JSONObject choice = question.choices.optJSONObject(i);
            if (choice == null) continue;
            final String choiceId = choice.optString("id");
            String choiceText = choice.optString("text");

            TextView choiceView = new TextView(context);
            choiceView.setText(choiceText);
            choiceView.setGravity(Gravity.CENTER);
            choiceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            choiceView.setPadding(0, dp(10), 0, dp(10));
            PlotlineViewHelper.applyTextStyle(choiceView, choiceText, Color.BLACK, "TEXT_TYPE_OPTION_TEXT");
            choiceView.setTag(choiceId);
            choiceView.setBackground(choiceBackground(false));
            // A tap replaces any earlier pick with this box's choice.
            choiceView.setOnClickListener(v -> {
                selectedIds.clear();
                selectedIds.add(choiceId);
                refreshChoices();
            });
            choiceViews.add(choiceView);
            choiceRows.add(choiceView);
            // Zero width with weight 1 shares the row equally, so every box gets the same width
            // whatever its label.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            scaleLayout.addView(choiceView, params);
        }
        return scaleLayout;
    }

    /**
     * One star per choice, in order; picking a star fills it and the ones before it and picks
     * that star's choice.
     */
    public View buildRating() {
        LinearLayout ratingLayout = new LinearLayout(context);
        ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
        ratingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        for (int i = 0; i < question.choices.length(); i++) {
            JSONObject choice = question.choices.optJSONObject(i);
            if (choice == null) continue;
            final String choiceId = choice.optString("id");

            TextView starView = new TextView(context);
            starView.setText("\u2605");
            starView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            starView.setTextColor(STAR_EMPTY_COLOR);
            starView.setPadding(dp(4), 0, dp(4), 0);
            starView.setTag(choiceId);
            // The star shows no choice text, so the text is set as its content description for
            // screen readers.
            starView.setContentDescription(choice.optString("text"));
            starView.setOnClickListener(v -> {
                selectedIds.clear();
                selectedIds.add(choiceId);
                refreshChoices();
            });
            // Stars go only into choiceViews, because refreshChoices colours them by index rather
            // than redrawing row backgrounds.
            choiceViews.add(starView);
            ratingLayout.addView(starView);
        }
        return ratingLayout;
    }

    public View buildTextInput() {
        textInput = new EditText(context);
        textInput.setMinLines(3);
        textInput.setGravity(Gravity.TOP | Gravity.START);
        textInput.setHint("Type here...");
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textInput.setPadding(dp(12), dp(12), dp(12), dp(12));
        textInput.setBackground(choiceBackground(false));
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilt on every edit. Blank or whitespace-only text leaves selectedIds empty,
                // so a required TEXT question keeps its button disabled.
                selectedIds.clear();
                String text = s.toString().trim();
                if (!text.isEmpty()) {
                    selectedIds.add(text);
                }
                updateFinishButton();
            }
        });
        return textInput;
    }

    public void refreshChoices() {
        if (question.type.equals(Question.RATING)) {
            // Stars up to and including the picked one are filled.
            int pickedIndex = -1;
            // pickedIndex ends as the position of the picked star, or -1 when none is picked,
            // which leaves every star empty. With five stars and the third picked, indices 0 to 2
            // take the filled colour.
            for (int i = 0; i < choiceViews.size(); i++) {
                if (selectedIds.contains((String) choiceViews.get(i).getTag())) pickedIndex = i;
            }
            for (int i = 0; i < choiceViews.size(); i++) {
                choiceViews.get(i).setTextColor(i <= pickedIndex ? STAR_FILLED_COLOR : STAR_EMPTY_COLOR);
            }
        } else {
            for (int i = 0; i < choiceViews.size(); i++) {
                // Every row is redrawn, so a row whose id was just removed returns to the
                // unselected look.
                boolean selected = selectedIds.contains((String) choiceViews.get(i).getTag());
                choiceRows.get(i).setBackground(choiceBackground(selected));
            }
        }
        updateFinishButton();
    }

    public GradientDrawable choiceBackground(boolean selected) {
        int color = ColorManager.getColor(context, ColorManager.buttonBackgroundColor, R.color.plotline_button_background);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(8));
        // A selected choice has a 2dp stroke in the button colour over a fill at alpha 0x26 (about
        // 15%). An unselected one has a 1dp stroke at alpha 0x40 (about 25%) and a transparent
        // fill.
        if (selected) {
            drawable.setStroke(dp(2), color);
            drawable.setColor(Color.argb(0x26, Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            drawable.setStroke(dp(1), Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color)));
            drawable.setColor(Color.TRANSPARENT);
        }
        return drawable;
    }

    public void updateFinishButton() {
        // Returns quietly while the button has not been created yet, as is the case until
        // buildView reaches it.
        if (finishButton == null) return;
        // Enabled when the question is optional, when it is a LAYOUT question with nothing to
        // pick, or when selectedIds has at least one entry.
        boolean enabled = !question.required || question.type.equals(Question.LAYOUT) || !selectedIds.isEmpty();
        PlotlineViewHelper.setFinishButtonEnabled(finishButton, enabled);
    }

    public void submit() {
        // Without a listener, a tap on the finish button does nothing.
        if (listener == null) return;
        // The listener gets a copy, so later taps cannot change the list it holds; isDone is
        // always false from this view.
        listener.onAnswer(question.type, questionIndex, false, new ArrayList<>(selectedIds));
    }

    /**
     * The "Powered by Plotline" line at the bottom of study views.
     */
    public static View buildBranding(Context context) {
        LinearLayout branding = new LinearLayout(context);
        branding.setOrientation(LinearLayout.HORIZONTAL);
        branding.setGravity(Gravity.CENTER);
        int padding = (int) DimensionUtils.dpToPx(8);
        branding.setPadding(0, padding, 0, 0);

        TextView poweredBy = new TextView(context);
        poweredBy.setText("Powered by ");
        poweredBy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        poweredBy.setTextColor(Color.GRAY);
        branding.addView(poweredBy);

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.ic_plotline_logo);
        logo.setAdjustViewBounds(true);
        // The logo is fixed at 12dp tall, and adjustViewBounds lets its width follow the image's
        // aspect ratio.
        int logoHeight = (int) DimensionUtils.dpToPx(12);
        branding.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, logoHeight));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        branding.setLayoutParams(params);
        return branding;
    }

    public int dp(float value) {
        // The int cast truncates toward zero, so 1.5 pixels become 1.
        return (int) DimensionUtils.dpToPx(value);
    }
}
