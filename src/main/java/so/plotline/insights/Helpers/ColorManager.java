/*
 * Keeps colour tokens and text styles in static fields that every study view reads. setColors
 * copies recognised keys from the host's JSON map. Later calls replace only the keys they contain,
 * and unknown keys are ignored. Values are stored unchecked and checked only when used:
 * isValidColor decides whether a string parses, and getColor and getTintedDrawable turn a token or
 * resource into what a view draws with.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.json.JSONObject;

import java.util.Iterator;

import so.plotline.insights.Models.Styles;

/**
 * Colour overrides the host sets with Plotline.setColor, and the shared text styles of the study
 * views. A token left unset (or set to an invalid colour) falls back to the SDK's colour resource.
 * Tokens: backgroundColor, asteriskColor, buttonBackgroundColor, buttonTextColor,
 * disabledButtonBackgroundColor, disabledButtonTextColor (hex strings), and titleStyles,
 * descriptionStyles, optionTextStyles, buttonTextStyles (style objects, as a layout's styles).
 */
public class ColorManager {
    /**
     * Raw strings as given, possibly invalid. Readers pass them through isValidColor or getColor
     * before use.
     */
    public static String backgroundColor;
    public static String asteriskColor;
    public static String buttonBackgroundColor;
    public static String buttonTextColor;
    public static String disabledButtonBackgroundColor;
    public static String disabledButtonTextColor;

    /**
     * Null until set, so readers must allow for a missing style.
     */
    public static Styles titleStyles;
    public static Styles descriptionStyles;
    public static Styles optionTextStyles;
    public static Styles buttonTextStyles;

    /**
     * A key whose value has the wrong type is logged and skipped, and the remaining keys are still
     * applied. Style keys get a new Styles object built from their nested JSON object.
     */
    public void setColors(JSONObject colorMap) {
        Iterator<String> keys = colorMap.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                switch (key) {
                    case "backgroundColor":
                        backgroundColor = colorMap.getString(key);
                        break;
                    case "asteriskColor":
                        asteriskColor = colorMap.getString(key);
                        break;
                    case "buttonBackgroundColor":
                        buttonBackgroundColor = colorMap.getString(key);
                        break;
                    case "buttonTextColor":
                        buttonTextColor = colorMap.getString(key);
                        break;
                    case "disabledButtonBackgroundColor":
                        disabledButtonBackgroundColor = colorMap.getString(key);
                        break;
                    case "disabledButtonTextColor":
                        disabledButtonTextColor = colorMap.getString(key);
                        break;
                    case "titleStyles":
                        titleStyles = new Styles(colorMap.getJSONObject(key));
                        break;
                    case "descriptionStyles":
                        descriptionStyles = new Styles(colorMap.getJSONObject(key));
                        break;
                    case "optionTextStyles":
                        optionTextStyles = new Styles(colorMap.getJSONObject(key));
                        break;
                    case "buttonTextStyles":
                        buttonTextStyles = new Styles(colorMap.getJSONObject(key));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isValidColor(String color) {
        // Null and empty fail without parsing. Anything else is valid exactly when
        // Color.parseColor accepts it, such as a #RRGGBB or #AARRGGBB string.
        if (color == null || color.isEmpty()) return false;
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The token's colour when it is valid, else the fallback colour resource.
     */
    public static int getColor(Context context, String color, int fallbackRes) {
        if (isValidColor(color)) {
            return Color.parseColor(color);
        }
        // Example: an unset buttonTextColor returns the colour of fallbackRes, resolved for the
        // context's theme.
        return ContextCompat.getColor(context, fallbackRes);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) return null;
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
