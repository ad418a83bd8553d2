/*
 * Parses one node of a nested layout tree from JSON: offsets, margin and padding, size, alignment,
 * actions, child layouts, styles and optional settings. The valid flag carries the result. It
 * turns true only when this node, every child and its styles all parsed, and Step rejects the step
 * otherwise. Children are built recursively through the same constructor.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.WebView.WebFlowView;

public class Layout {
    /**
     * These are non-final statics; distribution starts as UNEQUAL.
     */
    public static String EQUAL_OPERATOR = "EQUAL", UNEQUAL_OPERATOR = "UNEQUAL";

    /**
     * Stays false for instances made with the no-argument constructor.
     */
    public Boolean valid = false;
    public Integer offsetX = 0, offsetY = 0;
    public float[] margin = new float[4];
    public float[] padding = new float[4];
    public Float width = Float.valueOf(0), height = Float.valueOf(0);
    public Integer landscapeWidth = 400;
    public String alignX = "", alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public String distribution = UNEQUAL_OPERATOR;
    public Styles styles = new Styles();
    public Integer layoutWeight = 1;
    public List<Layout> children = new ArrayList<Layout>();
    public ActionTarget onAction = new ActionTarget();
    public VideoSettings videoSettings = new VideoSettings();
    public CarouselSettings carouselSettings = new CarouselSettings();
    public GridSettings gridSettings = new GridSettings();
    public FloaterSettings floaterSettings = new FloaterSettings();
    public RewardSettings rewardSettings = new RewardSettings();
    public WebFlowView preloadedWebView;
    public boolean preloadWebview = false;

    public Layout() {}

    public Layout(JSONObject layoutObj) {
        try {
            offsetX = layoutObj.getInt("offsetX");
            offsetY = layoutObj.getInt("offsetY");

            JSONArray marginArr = layoutObj.getJSONArray("margin");
            // Always four entries; if the array has fewer, the remaining entries stay 0.
            margin = new float[4];

            for (int i = 0; i < marginArr.length(); i++) {
                margin[i] = (float) marginArr.getDouble(i);
            }

            JSONArray paddingArr = layoutObj.getJSONArray("padding");
            padding = new float[4];
            for (int i = 0; i < paddingArr.length(); i++) {
                padding[i] = (float) paddingArr.getDouble(i);
            }

            // width and height are required; if either is missing, an exception is thrown and the
            // layout is marked invalid.
            width = (float) layoutObj.getDouble("width");
            height = (float) layoutObj.getDouble("height");

            if (layoutObj.has("landscapeWidth")) {
                landscapeWidth = layoutObj.getInt("landscapeWidth");
            }
            alignX = layoutObj.getString("alignX");
            alignY = layoutObj.getString("alignY");
            layoutDirection = layoutObj.getString("layoutDirection");
            value = layoutObj.getString("value");
            layoutType = layoutObj.getString("layoutType");
            layoutWeight = layoutObj.getInt("layoutWeight");

            // The layouts array is required even when it has no children.
            JSONArray layouts = layoutObj.getJSONArray("layouts");

            if(layoutObj.has("onAction")){
                // The inner try means a malformed onAction keeps the default ActionTarget instead
                // of invalidating the layout.
                try {
                    onAction = new ActionTarget(layoutObj.getJSONObject("onAction"));
                } catch (JSONException ignored){}
            }

            children.clear();

            // A single invalid child invalidates the whole layout
            for(int i = 0; i < layouts.length(); i++){
                // Nesting depth follows the JSON; each child checks its own subtree before being
                // added.
                Layout child = new Layout(layouts.getJSONObject(i));
                if(!child.valid) {
                    valid = false;
                    return;
                }
                children.add(child);
            }

            if(layoutObj.has("videoSettings")) {
                videoSettings = new VideoSettings(layoutObj.getJSONObject("videoSettings"));
            }

            // When styles is absent, the default Styles instance's own flag decides validity
            // below.
            if (layoutObj.has("styles")) {
                styles = new Styles(layoutObj.getJSONObject("styles"));
            }
            // Invalid styles stop parsing here, so the remaining settings keep their defaults.
            if(!styles.valid){
                valid = false;
                return;
            }

            if(layoutObj.has("carouselSettings")) {
                carouselSettings = new CarouselSettings(layoutObj.getJSONObject("carouselSettings"));
            }
            if(layoutObj.has("gridSettings")) {
                gridSettings = new GridSettings(layoutObj.getJSONObject("gridSettings"));
            }
            if(layoutObj.has("floaterSettings")) {
                floaterSettings = new FloaterSettings(layoutObj.getJSONObject("floaterSettings"));
            }
            if(layoutObj.has("rewardSettings")) {
                rewardSettings = new RewardSettings(layoutObj.getJSONObject("rewardSettings"));
            }
            if(layoutObj.has("distribution")) {
                distribution = layoutObj.getString("distribution");
            }
            preloadWebview = layoutObj.optBoolean("preloadWebview", false);

            // Reached only when every step above succeeded.
            valid = true;
        } catch (JSONException e) {
            // Any JSONException thrown in this constructor marks the node invalid.
            valid = false;
            e.printStackTrace();
        }
    }
}
