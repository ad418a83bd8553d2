/*
 * Builds, all in the constructor, a vertical column centred across its width: a bold 18sp title, a
 * 16sp close button and, unless hidden, the branding row from QuestionView.buildBranding. The
 * close button is the only control, and it hands the listener one answer of type THANK_YOU for the
 * given question index. No state is kept after construction.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ColorManager;
import so.plotline.insights.Helpers.PlotlineViewHelper;
import so.plotline.insights.Listeners.QuestionListener;
import so.plotline.insights.R;

/**
 * The screen shown after a study's last answer: the thank-you text and a close button, which tells
 * the listener the study is done.
 */
public class ThankYouView extends LinearLayout {
    /**
     * Sent as the question type of the close answer, so a QuestionListener can tell it from the
     * Question types.
     */
    public static final String THANK_YOU_TYPE = "THANK_YOU";

    public ThankYouView(Context context, int questionIndex, String thankYouText, QuestionListener listener, Boolean hidePlotline) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) DimensionUtils.dpToPx(16);
        // The top padding is 32dp, twice the 16dp used on the other sides, which gives extra space
        // above the text.
        setPadding(padding, (int) DimensionUtils.dpToPx(32), padding, padding);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(context);
        textView.setText(thankYouText);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // This runs after the size and bold typeface are set. Any size or typeface it applies for
        // the title type therefore replaces the 18sp bold default.
        PlotlineViewHelper.applyTextStyle(textView, thankYouText, Color.BLACK, "TEXT_TYPE_TITLE");
        addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView closeButton = new TextView(context);
        String closeText = "Close";
        closeButton.setText(closeText);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int buttonPadding = (int) DimensionUtils.dpToPx(12);
        closeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        PlotlineViewHelper.applyTextStyle(closeButton, closeText,
                ColorManager.getColor(context, ColorManager.buttonTextColor, R.color.plotline_button_text), "TEXT_TYPE_BUTTON_TEXT");
        // The button is enabled from the start, since this screen has no answer that must be given
        // first.
        PlotlineViewHelper.setFinishButtonEnabled(closeButton, true);
        closeButton.setOnClickListener(v -> {
            // With a null listener, tapping Close does nothing and the view stays on screen.
            if (listener != null) {
                // The empty list stands for the answer values, since this screen has no choices to
                // report.
                listener.onAnswer(THANK_YOU_TYPE, questionIndex, true, new ArrayList<>());
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 24dp top margin separates the button from the thank-you text.
        buttonParams.topMargin = (int) DimensionUtils.dpToPx(24);
        addView(closeButton, buttonParams);

        // A null flag counts as false, so branding is hidden only when hidePlotline is explicitly
        // true.
        if (hidePlotline == null || !hidePlotline) {
            addView(QuestionView.buildBranding(context));
        }
    }
}
