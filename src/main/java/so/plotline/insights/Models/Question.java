/*
 * Turns a question's JSON into fields and decides whether the question can be shown. fromJsonArray
 * runs that constructor over an array and keeps the usable questions. getMockQuestions builds
 * sample JSON and passes it through fromJsonArray, so the sample questions meet exactly the same
 * parsing rules as real ones.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One question of a study. valid is true only when the required keys parsed, the type is one of
 * SUPPORTED_TYPES and a given layout parsed; fromJsonArray leaves out the rest.
 */
public class Question {
    /**
     * These are the values expected under the "type" key.
     */
    public static final String SINGLE_CHOICE = "SINGLE_CHOICE", MULTIPLE_CHOICE = "MULTIPLE_CHOICE",
            RATING = "RATING", SCALE = "SCALE", TEXT = "TEXT", LAYOUT = "LAYOUT";
    /**
     * This is the only list the constructor checks "type" against, so a type added here becomes
     * valid.
     */
    public static final List<String> SUPPORTED_TYPES = Arrays.asList(SINGLE_CHOICE, MULTIPLE_CHOICE, RATING, SCALE, TEXT, LAYOUT);

    /**
     * It starts false, so a question whose parsing throws or stops early stays invalid.
     */
    public Boolean valid = false;
    public String id = "", text = "", description = "", type = "";
    public Boolean required = false, mandatory = false;
    /**
     * Each choice is an object with "id", "text" and an optional "icon" object holding "url".
     */
    public JSONArray choices = new JSONArray();
    /**
     * Each action is an object with "action" (SUBMIT or a choice id), "effect", "platform" and an
     * optional "target".
     */
    public JSONArray actions = new JSONArray();
    public String imageUrl = "";
    public Layout layout;

    /**
     * Gives an empty question whose valid stays false.
     */
    public Question() {}

    public Question(JSONObject questionObj) {
        try {
            // A missing questionId, text or type throws here, and the catch below marks the
            // question invalid. Fields read before the failure keep their values.
            id = questionObj.getString("questionId");
            text = questionObj.getString("text");
            type = questionObj.getString("type");
            description = questionObj.optString("description", "");
            required = questionObj.optBoolean("required", false);
            mandatory = questionObj.optBoolean("mandatory", false);

            // has() is true even for a JSON null, and getJSONArray then throws. For example,
            // "choices": null makes the whole question invalid, whereas imageUrl below checks
            // isNull first.
            if (questionObj.has("choices")) {
                choices = questionObj.getJSONArray("choices");
            }
            if (questionObj.has("actions")) {
                actions = questionObj.getJSONArray("actions");
            }
            if (questionObj.has("imageUrl") && !questionObj.isNull("imageUrl")) {
                imageUrl = questionObj.getString("imageUrl");
            }
            // Example: type TEXT with no layout ends valid, while type LAYOUT with no layout ends
            // invalid.
            if (questionObj.has("layout") && !questionObj.isNull("layout")) {
                layout = new Layout(questionObj.getJSONObject("layout"));
                // An unparsable layout invalidates the question whatever its type; the early
                // return leaves valid false.
                if (!layout.valid) {
                    valid = false;
                    return;
                }
            }

            // A LAYOUT question has nothing to show without its layout.
            valid = SUPPORTED_TYPES.contains(type) && (!type.equals(LAYOUT) || layout != null);
        } catch (JSONException e) {
            valid = false;
            e.printStackTrace();
        }
    }

    /**
     * Parses every entry and keeps the valid questions in their given order.
     */
    public static List<Question> fromJsonArray(JSONArray questionsArr) {
        List<Question> questions = new ArrayList<>();
        // A null array gives an empty list rather than an error.
        if (questionsArr == null) return questions;

        for (int i = 0; i < questionsArr.length(); i++) {
            try {
                // An entry that is not a JSON object throws here and is skipped; the loop
                // continues with the next one.
                Question question = new Question(questionsArr.getJSONObject(i));
                // Dropped questions leave no gap, so an index into the returned list can differ
                // from the same question's index in the input.
                if (question.valid) {
                    questions.add(question);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return questions;
    }

    /**
     * Sample questions, one of each answer kind, for previewing the study sheet with showMockStudy.
     */
    public static List<Question> getMockQuestions() {
        List<Question> questions = new ArrayList<>();
        try {
            JSONArray scaleChoices = new JSONArray();
            // The bound is inclusive, giving 11 choices with ids and texts "0" through "10".
            for (int i = 0; i <= 10; i++) {
                scaleChoices.put(new JSONObject().put("id", String.valueOf(i)).put("text", String.valueOf(i)));
            }
            JSONArray mockQuestions = new JSONArray()
                    .put(new JSONObject()
                            .put("questionId", "mockQuestion1")
                            .put("type", SINGLE_CHOICE)
                            .put("text", "How did you hear about us?")
                            .put("required", true)
                            .put("choices", new JSONArray()
                                    .put(new JSONObject().put("id", "mockChoice1").put("text", "Friends or family"))
                                    .put(new JSONObject().put("id", "mockChoice2").put("text", "Social media"))
                                    .put(new JSONObject().put("id", "mockChoice3").put("text", "Search engine"))))
                    .put(new JSONObject()
                            .put("questionId", "mockQuestion2")
                            .put("type", MULTIPLE_CHOICE)
                            .put("text", "Which features do you use?")
                            .put("description", "Select all that apply")
                            .put("choices", new JSONArray()
                                    .put(new JSONObject().put("id", "mockChoice4").put("text", "Search"))
                                    .put(new JSONObject().put("id", "mockChoice5").put("text", "Notifications"))
                                    .put(new JSONObject().put("id", "mockChoice6").put("text", "Sharing"))))
                    .put(new JSONObject()
                            .put("questionId", "mockQuestion3")
                            .put("type", RATING)
                            .put("text", "How would you rate your experience?")
                            .put("required", true)
                            .put("choices", new JSONArray()
                                    .put(new JSONObject().put("id", "1").put("text", "1"))
                                    .put(new JSONObject().put("id", "2").put("text", "2"))
                                    .put(new JSONObject().put("id", "3").put("text", "3"))
                                    .put(new JSONObject().put("id", "4").put("text", "4"))
                                    .put(new JSONObject().put("id", "5").put("text", "5"))))
                    .put(new JSONObject()
                            .put("questionId", "mockQuestion4")
                            .put("type", SCALE)
                            .put("text", "How likely are you to recommend us to a friend?")
                            .put("choices", scaleChoices))
                    .put(new JSONObject()
                            .put("questionId", "mockQuestion5")
                            .put("type", TEXT)
                            .put("text", "Anything else you would like to tell us?"));
            // All five sample types are in SUPPORTED_TYPES and have their required keys, so all
            // five are kept.
            questions = fromJsonArray(mockQuestions);
        } catch (JSONException e) {
            // If building the JSON fails, the empty list made above is returned.
            e.printStackTrace();
        }
        return questions;
    }
}
