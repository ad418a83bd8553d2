/*
 * Static helpers that style text, build question views into a container, and switch a finish
 * button between enabled and disabled looks. Colors and styles are read from static fields of
 * ColorManager. Question views come from StepViewBuilder. A video question first gets a sized
 * black container and a loader image, and its view is added only after FlowStepPresenter reports
 * the layout prefetched. No instance state exists, so the helpers can be called in any order.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.R;

public class PlotlineViewHelper {

    /**
     * Picks a Styles set by type. The full styling, including str, goes through StepViewBuilder
     * with an empty Layout only when a FontRequest built from that set is valid. Otherwise only
     * the fallback color is set, and str is never written to the view.
     */
    public static void applyTextStyle(TextView textView, String str, int fallback, String type) {
        Styles styles ;
        switch (type) {
            // Matching is exact and case-sensitive; any unmatched type returns without touching
            // the view, not even applying the fallback color.
            case "TEXT_TYPE_BUTTON_TEXT":
                styles = ColorManager.buttonTextStyles;
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                styles = ColorManager.optionTextStyles;
                break;
            case "TEXT_TYPE_DESCRIPTION":
                styles = ColorManager.descriptionStyles;
                break;
            case "TEXT_TYPE_TITLE":
                styles = ColorManager.titleStyles;
                break;
            default:
                return;
        }
        if ((new FontRequest(styles)).isValid()) {
            StepViewBuilder.applyTextStyles(textView.getContext(), new Layout(), styles, textView, str, false);
        } else {
            textView.setTextColor(fallback);
        }
    }

    /**
     * Sizes the container from the question layout's width and height converted to pixels, paints
     * it black, and loads the video URL into the loader image at 200 by 200.
     */
    public static void prepareVideoContainer(Context context, LinearLayout llContent, ImageView loaderView, Question question) {
        ViewGroup.LayoutParams params = llContent.getLayoutParams();
        params.width = (int)DimensionUtils.toPixels(question.layout.width);
        params.height = (int)DimensionUtils.toPixels(question.layout.height);
        llContent.setBackgroundColor(Color.BLACK);
        // Setting the params back makes the view request a new layout; changing the width and
        // height fields alone does not.
        llContent.setLayoutParams(params);
        Glide.with(context).load(question.layout.videoSettings.url).override(200, 200).into(loaderView);
    }

    /**
     * Adds nothing when the question or its layout is null, or when StepViewBuilder returns no
     * view.
     */
    public static void addQuestionView(Context context, LinearLayout llContent, ImageView loaderView, Question question) {
        if (question == null || question.layout == null) return;
        if (question.layout.layoutType.equals("VIDEO")) {
            prepareVideoContainer(context, llContent, loaderView, question);
            // The video view is only built once its layout has been prefetched; the loader is shown meanwhile.
            FlowStepPresenter.loadVideos(context, new ArrayList<>(Arrays.asList(question.layout)), new FlowStepPresenter.PrefetchCallback() {
                @Override
                public void onLoaded() {
                    View questionView = StepViewBuilder.buildQuestionView(context, question);
                    if (questionView == null) return;
                    // Posting queues both view changes on the views' UI thread, so they take
                    // effect whichever thread invokes onLoaded.
                    loaderView.post(() -> {
                        loaderView.setVisibility(View.GONE);
                    });
                    llContent.post(() -> {
                        llContent.addView(questionView);
                    });
                }
            });
        } else {
            // Non-video questions are built and added at once, on the caller's thread.
            View questionView = StepViewBuilder.buildQuestionView(context, question);
            if (questionView != null) {
                llContent.addView(questionView);
            }
        }
    }

    /**
     * For a required question, appends an asterisk and colors only that character: "Age" becomes
     * "Age*" with the span from 3 to 4. Any exception while building the span falls back to the
     * plain text, and optional questions get their text unchanged.
     */
    public static CharSequence getQuestionTitle(Context context, Question question) {
        if (question.required) try {
            SpannableString ss = new SpannableString(question.text + "*");
            ss.setSpan(new ForegroundColorSpan(ColorManager.getColor(context, ColorManager.asteriskColor, R.color.plotline_asterisk_color)), question.text.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        } catch (Exception e) { e.printStackTrace(); }
        return question.text;
    }

    public static void setFinishButtonEnabled(TextView finishButton, Boolean enabled) {
        finishButton.setEnabled(enabled);
        // The enabled colors are read first and replaced by the disabled ones when enabled is
        // false, so every call fully restyles the button from either state.
        int backgroundColor = ColorManager.getColor(finishButton.getContext(), ColorManager.buttonBackgroundColor, R.color.plotline_button_background);
        int textColor = ColorManager.getColor(finishButton.getContext(), ColorManager.buttonTextColor, R.color.plotline_button_text);
        if (!enabled) {
            backgroundColor = ColorManager.getColor(finishButton.getContext(), ColorManager.disabledButtonBackgroundColor, R.color.plotline_disabled_button_background);
            textColor = ColorManager.getColor(finishButton.getContext(), ColorManager.disabledButtonTextColor, R.color.plotline_disabled_button_text);
        }
        // Tints the button drawable with the chosen background color, replacing any earlier
        // background.
        finishButton.setBackground(ColorManager.getTintedDrawable(finishButton.getContext(), R.drawable.plotline_button_black, backgroundColor));
        finishButton.setTextColor(textColor);
    }
}
