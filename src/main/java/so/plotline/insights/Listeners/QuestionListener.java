package so.plotline.insights.Listeners;

import java.util.List;

/**
 * Told by a study's question and thank-you views when a question is answered (isDone false, with the
 * ids of the chosen answers) or when the study is closed (isDone true).
 */
public interface QuestionListener {
    /**
     * For TEXT questions, selectedIds holds the trimmed typed text, not choice ids.
     */
    void onAnswer(String questionType, int questionIndex, boolean isDone, List<String> selectedIds);
}
