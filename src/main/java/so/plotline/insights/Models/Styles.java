package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Visual styles of one layout node (or of the shared study texts). Colours are strings such as
 * "#RRGGBB" or "#AARRGGBB"; sizes are in dp, font size in sp. Every key is optional, so the
 * default instance is valid.
 */
public class Styles implements Cloneable {
    /**
     * True by default because every key is optional. Only a failed parse in the JSON constructor
     * sets it to false.
     */
    public Boolean valid = true;
    public String backgroundColor = "";
    public String color = "";
    public String buttonColor = "";
    public String borderColor = "";
    public float borderWidth = 0;
    public float cornerRadius = 0;
    public float fontSize = 0;
    public String fontFamily = "";
    public String fontWeight = "";
    public String fontUrl = "";
    public String textDecoration = "";

    public Styles() {}

    public Styles(JSONObject stylesObj) {
        try {
            backgroundColor = stylesObj.optString("backgroundColor", backgroundColor);
            color = stylesObj.optString("color", color);
            buttonColor = stylesObj.optString("buttonColor", buttonColor);
            borderColor = stylesObj.optString("borderColor", borderColor);
            // A missing or non-numeric value keeps the default 0. The double is narrowed to float.
            borderWidth = (float) stylesObj.optDouble("borderWidth", borderWidth);
            cornerRadius = (float) stylesObj.optDouble("cornerRadius", cornerRadius);
            fontSize = (float) stylesObj.optDouble("fontSize", fontSize);
            fontFamily = stylesObj.optString("fontFamily", fontFamily);
            fontWeight = stylesObj.optString("fontWeight", fontWeight);
            fontUrl = stylesObj.optString("fontUrl", fontUrl);
            textDecoration = stylesObj.optString("textDecoration", textDecoration);
            // Reset here so that a complete parse always leaves the styles valid.
            valid = true;
        } catch (Exception e) {
            // A null stylesObj ends up here too, and marks the styles invalid.
            valid = false;
            e.printStackTrace();
        }
    }

    @Override
    public Styles clone() {
        try {
            // The copy is shallow, which is enough because every field is a String or a primitive.
            // The copy can be changed without touching the original.
            return (Styles) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // Falls back to defaults and loses the values. This is reachable only if the class
            // stops implementing Cloneable.
            return new Styles();
        }
    }
}
