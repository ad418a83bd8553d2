package so.plotline.insights.Models;

/**
 * The font a Styles asks for: a font file URL, or a family name the platform knows (for example
 * "sans-serif-medium", "serif"), with a weight such as "700" or "bold".
 */
public class FontRequest {
    public String fontFamily = "";
    public String fontWeight = "";
    public String fontUrl = "";

    public FontRequest(Styles styles) {
        if (styles == null) return;
        if (styles.fontFamily != null) fontFamily = styles.fontFamily;
        if (styles.fontWeight != null) fontWeight = styles.fontWeight;
        if (styles.fontUrl != null) fontUrl = styles.fontUrl;
    }

    public boolean isValid() {
        // A weight on its own is not enough; a URL or a family name is needed.
        return !fontUrl.isEmpty() || !fontFamily.isEmpty();
    }

    public boolean isBold() {
        if (fontWeight.equalsIgnoreCase("bold")) return true;
        try {
            // For example, "700" and " 600 " count as bold, while "500" and "semibold" do not.
            return Integer.parseInt(fontWeight.trim()) >= 600;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Identifies the typeface this request yields, for caching.
     */
    public String getKey() {
        // The weight only matters as bold or not bold, so "bold" and "600" with the same URL and
        // family share a key.
        return fontUrl + "|" + fontFamily + "|" + isBold();
    }
}
