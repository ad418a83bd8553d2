/*
 * Robolectric tests that drive study bottom sheets through the SDK's public calls and check what
 * the backend recorded: answers, events and the effects of question actions. Each test starts a
 * Harness, optionally with a workspace edit wrapped by edit, initialises a user, then taps views
 * of the latest dialog and waits for texts to appear. answer(i) waits until more than i answers
 * have arrived, so index i counts every answer sent in the test, across all studies it shows.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import backend.StubBackend;
import so.plotline.insights.Modal.QuestionView;
import so.plotline.insights.Modal.StudyBottomSheet;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    private Harness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    @Test
    public void mockStudyShowsEachQuestionKindAndSendsItsAnswers() throws Exception {
        h = Harness.start(null).init("user-1");
        // The question ids mockQuestion1 to mockQuestion5 and the choice ids checked at the end
        // belong to this built-in mock study, not to the workspace.
        Plotline.showMockStudy(h.host);
        waitText("How did you hear about us?*");
        assertTrue(ShadowDialog.getLatestDialog() instanceof StudyBottomSheet);
        h.click("Social media");
        h.click("Next");
        waitText("Which features do you use?");
        h.click("Search");
        h.click("Notifications");
        // Notifications is tapped twice, and the expected answer for this question holds only two
        // choices, so a second tap is expected to undo the first.
        h.click("Notifications");
        h.click("Sharing");
        h.click("Next");
        waitText("How would you rate your experience?*");
        // Stars are matched by content description, the digit of their rating; String.valueOf
        // turns a missing description into the text null, so views without one never match.
        TextView star4 = (TextView) find(v -> "4".equals(String.valueOf(v.getContentDescription())));
        star4.performClick();
        assertEquals(QuestionView.STAR_FILLED_COLOR, star4.getCurrentTextColor());
        assertEquals(QuestionView.STAR_EMPTY_COLOR, ((TextView) find(v -> "5".equals(String.valueOf(v.getContentDescription())))).getCurrentTextColor());
        h.click("Next");
        waitText("How likely are you to recommend us to a friend?");
        h.click("9");
        h.click("Next");
        waitText("Anything else you would like to tell us?");
        h.click("Submit");
        waitText("Thanks for your input");

        String[] expected = {"[\"mockChoice2\"]", "[\"mockChoice4\",\"mockChoice6\"]", "[\"4\"]", "[\"9\"]", "[]"};
        for (int i = 0; i < expected.length; i++) {
            JSONObject a = answer(i);
            assertEquals("mockQuestion" + (i + 1), a.getString("questionId"));
            assertEquals(expected[i], a.getJSONArray("answer").toString());
            // Only the fifth answer, index 4, sent by Submit, marks the study completed; the four
            // sent by Next do not.
            assertEquals(i == 4, a.getBoolean("isCompleted"));
        }
    }

    @Test
    public void eventTriggeredStudyRecordsAnswersAndThanks() throws Exception {
        // Adds the completion event to metricEvents, which the test later expects in an
        // events-data body, and gives the first study a campaign label that the host listener is
        // expected to receive.
        h = Harness.start(edit(ws -> {
            ws.optJSONArray("metricEvents").put("Plotline Study Completed");
            ws.optJSONArray("studies").optJSONObject(0).put("labels", new JSONObject().put("campaign", "checkout"));
        }));
        Map<String, JSONObject> heard = new ConcurrentHashMap<>();
        Plotline.setPlotlineEventsListener(heard::put);
        h.init("user-1");
        Plotline.track("Order Placed");
        waitText("How easy was checkout?*");
        assertFalse("a required question needs an answer", h.findText("Next").isEnabled());
        // A second Order Placed while the sheet shows must not reach the trigger path: after a 300
        // ms settle the backend still holds exactly the one trigger request from the first track.
        Plotline.track("Order Placed");
        Harness.settle(300);
        assertEquals("no trigger while a study shows", 1, h.backend.requests(StubBackend.TRIGGER).size());
        h.click("Easy");
        h.click("Next");
        JSONObject first = answer(0);
        assertEquals("q-ease", first.getString("questionId"));
        // The answer holds the choice's stored value easy, not its label Easy; the action keys in
        // the next test use these same lower-case values.
        assertEquals("easy", first.getJSONArray("answer").getString(0));
        assertFalse(first.getBoolean("isCompleted"));

        waitText("What could we improve?");
        text().setText("Faster delivery");
        h.click("Submit");
        JSONObject last = answer(1);
        assertEquals("q-improve", last.getString("questionId"));
        assertEquals("Faster delivery", last.getJSONArray("answer").getString(0));
        assertTrue(last.getBoolean("isCompleted"));
        waitText("Thanks for telling us!");
        // The completion event goes out through events-data, which may arrive after the thank-you
        // text, so it is waited for rather than read at once.
        Harness.waitFor("study completed event", () -> sent("Plotline Study Completed") != null);
        assertEquals("study-checkout", sent("Plotline Study Completed").getJSONObject("properties").getString("studyId"));
        Harness.waitFor("host told", () -> heard.containsKey("Plotline Study Completed"));
        assertEquals("checkout", heard.get("Plotline Study Completed").getString("campaign"));

        h.click("Close");
        Harness.settle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void actionsSkipEndTrackRedirectAndMandatoryQuestionsStay() throws Exception {
        // Makes the first question mandatory with three answer actions (easy skips to q-last, hard
        // ends the study, ok redirects), appends a TEXT question whose SUBMIT tracks an event, and
        // turns off the thank-you screen.
        h = Harness.start(edit(ws -> {
            JSONObject study = ws.getJSONArray("studies").getJSONObject(0);
            JSONArray qs = study.getJSONArray("questions");
            qs.getJSONObject(0).put("mandatory", true).put("actions", new JSONArray()
                    .put(action("easy", "SKIP").put("target", "q-last"))
                    .put(action("hard", "END"))
                    .put(action("ok", "REDIRECT").put("target", "https://help.example/checkout")));
            qs.put(new JSONObject().put("questionId", "q-last").put("type", "TEXT").put("text", "Last words?")
                    .put("actions", new JSONArray().put(action("SUBMIT", "TRACK_EVENT")
                            .put("target", new JSONObject().put("eventName", "Feedback Given").toString()))));
            study.put("showThankYouScreen", false);
        }));
        h.init("user-1");

        // SKIP: "Easy" jumps over q-improve to q-last; a mandatory question can't be tapped away.
        answerFirst("Easy");
        waitText("Last words?");
        assertNull(h.findText("What could we improve?"));
        // q-last is not mandatory, so unlike the first question its sheet can be cancelled by an
        // outside touch.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside());
        assertFalse(answer(0).getBoolean("isCompleted"));
        // TRACK_EVENT on SUBMIT: the event is tracked, and with no thank-you screen the sheet closes.
        h.click("Submit");
        assertTrue(answer(1).getBoolean("isCompleted"));
        Harness.waitFor("Feedback Given registered", () -> h.backend.registeredEvents().contains("Feedback Given"));
        // The earlier test shows no trigger goes out while a study is shown, so getStudyShown must
        // turn false here before answerFirst can show the study again.
        Harness.waitFor("sheet closed without thank-you", () -> !Plotline.getInstance().getStudyShown());

        // END: "Hard" ends the study at the first question and closes the sheet.
        answerFirst("Hard");
        JSONObject ended = answer(2);
        assertEquals("q-ease", ended.getString("questionId"));
        assertTrue(ended.getBoolean("isCompleted"));
        Harness.waitFor("sheet closed on END", () -> !ShadowDialog.getLatestDialog().isShowing());

        // REDIRECT: the answer is the last one, the sheet closes and the link opens.
        answerFirst("Okay");
        assertTrue(answer(3).getBoolean("isCompleted"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("https://help.example/checkout", shadowOf(h.host).getNextStartedActivity().getDataString());
    }

    /** Triggers the study, checks its mandatory first question stays on outside taps, and answers it. */
    private void answerFirst(String choice) {
        Plotline.track("Order Placed");
        waitText("How easy was checkout?*");
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside());
        h.click(choice);
        h.click("Next");
    }

    interface Edit { void accept(JSONObject ws) throws Exception; }

    /**
     * Adapts an Edit to the Consumer that Harness.start takes, rethrowing any exception unchecked
     * so a failing edit fails the test at once.
     */
    private static Consumer<JSONObject> edit(Edit edit) {
        return ws -> {
            try {
                edit.accept(ws);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    private static JSONObject action(String on, String effect) throws Exception {
        return new JSONObject().put("action", on).put("effect", effect).put("platform", "ANDROID");
    }

    private void waitText(String text) {
        Harness.waitFor(text, () -> h.findText(text) != null);
    }

    /** The index-th study answer the backend received. */
    private JSONObject answer(int index) {
        Harness.waitFor("answer " + index, () -> h.backend.received(StubBackend.STUDY_ANSWER).size() > index);
        return h.backend.received(StubBackend.STUDY_ANSWER).get(index);
    }

    private EditText text() {
        return (EditText) find(v -> v instanceof EditText);
    }

    /** The first view of the latest dialog that matches. */
    private static View find(Predicate<View> match) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), match);
    }

    /**
     * Depth-first and pre-order: a view is tested before its children, and children in index
     * order, so the first match of the earliest branch wins; a view that is not a ViewGroup ends
     * the search at itself; null when nothing matches.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The last events-data entry named name the backend received, or null. */
    private JSONObject sent(String name) {
        // Walks every events-data body in arrival order and every event in it; a later match
        // replaces an earlier one, so the last event sent with that name is returned.
        JSONObject found = null;
        for (JSONObject body : h.backend.received(StubBackend.EVENTS_DATA)) {
            JSONArray events = body.optJSONArray("eventsData");
            for (int i = 0; events != null && i < events.length(); i++) {
                if (name.equals(events.optJSONObject(i).optString("eventName"))) found = events.optJSONObject(i);
            }
        }
        return found;
    }
}
