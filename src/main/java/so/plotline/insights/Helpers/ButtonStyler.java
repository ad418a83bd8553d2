/*
 * Static helpers used across the SDK: they turn JSON arrays and objects into Java collections,
 * read the screen configuration, name views and find them again in a view tree, work out whether a
 * fragment covers a view, style and animate text, and time campaign loads. Element lookup works in
 * pairs. getElementName turns a view into a string key (a String tag, a React Native id, a
 * resource entry name or a CD_ content-description key), and findElementById walks a tree to
 * resolve the same kinds of key; findElementBySelector matches on visible text instead. Shared
 * state lives on the Plotline singleton (framework name, init callbacks, current fragments, the
 * load-time map) and in cachedRnNativeId. Campaign timing needs calls in order:
 * markCampaignsLoadStart, optionally markCampaignLoadEnd, then getCampaignLoadTimes, which
 * consumes the entry.
 */
package so.plotline.insights.Helpers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.StepViewBuilder;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.StoryData;
import so.plotline.insights.Plotline;

public class ButtonStyler {
    /**
     * Resource id used as the tag key for React Native ids. getRnNativeId looks it up once on
     * first use, and every later call reuses it, even for other views. It is set to 0 when the
     * lookup throws.
     */
    public static Integer cachedRnNativeId;

    /**
     * Copies each array element as a string. An element that can't be read is logged and skipped,
     * so the list can be shorter than the array; a null array gives an empty list.
     */
    public static List<String> toStringList(JSONArray jsonArray) {
        List<String> strings = new ArrayList<>();
        if (jsonArray == null) {
            return strings;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                strings.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }

    /**
     * Works like toStringList but fills a HashSet, so duplicates collapse and order is lost:
     * ["a","b","a"] gives {a, b}.
     */
    public static Set<String> toStringSet(JSONArray jsonArray) {
        Set<String> strings = new HashSet<>();
        if (jsonArray == null) {
            return strings;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                strings.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }

    /**
     * Keeps only elements that are JSON objects; any other element makes getJSONObject throw and
     * is skipped after logging.
     */
    public static ArrayList<JSONObject> toJsonObjectList(JSONArray jsonArray) {
        final ArrayList<JSONObject> jsonObjects = new ArrayList<>();
        if (jsonArray == null) {
            return jsonObjects;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObjects.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObjects;
    }

    /**
     * Reads the system-wide configuration rather than an activity's, and reports anything other
     * than landscape as PORTRAIT.
     */
    public static String getOrientationName() {
        int orientation = Resources.getSystem().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "LANDSCAPE";
        }
        return "PORTRAIT";
    }

    public static float getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * True only for the large and xlarge screen-size buckets; the mask strips the other
     * screenLayout bits before comparing.
     */
    public static boolean isTabletLayout() {
        int screenLayout = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return true;
        }

        return false;
    }

    /**
     * Produces the key that findElementById later resolves, trying sources in order until one
     * gives a value. A String tag always wins. Under React Native the only other source is the
     * native id; otherwise the resource entry name comes next, then, for bottom-navigation items
     * and tab views, the content description prefixed with CD_. Returns null when nothing applies.
     */
    public static String getElementName(View view) {
        if (view == null) {
            return null;
        }

        if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
            if (view.getTag() != null && view.getTag() instanceof String) {
                return view.getTag().toString();
            }
            return getRnNativeId(view);
        } else {
            if (view.getTag() != null && view.getTag() instanceof String) {
                return view.getTag().toString();
            }

            if (view.getId() != View.NO_ID) { // Use the resource entry name rather than the numeric ID
                // getResourceEntryName throws for ids that have no resource entry, such as ids
                // generated at runtime; that case falls through to the content-description check.
                try {
                    return view.getResources().getResourceEntryName((view.getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ((view instanceof BottomNavigationItemView
                    || view instanceof TabLayout.TabView)
                    && view.getContentDescription() != null) {
                return "CD_" + view.getContentDescription().toString();
            }

            return null;
        }
    }

    /**
     * A valid selector takes precedence; the id string is used only when the selector is missing
     * or invalid.
     */
    public static View findElement(Activity activity, View root, String clientElementId, ClientElementSelector clientElementSelector) {
        if (ClientElementSelector.isValid(clientElementSelector)) {
            return findElementBySelector(activity, root, clientElementSelector);
        } else {
            return findElementById(activity, root, clientElementId);
        }
    }

    /**
     * Resolves keys made by getElementName. Under React Native it tries the tag, then a
     * depth-first search of native ids. Otherwise it tries the tag, then, for a CD_ key with text
     * after the prefix, a bottom-navigation item or tab view whose content description contains
     * that text, and last a visible view whose resource id has the same name. Any exception yields
     * null.
     */
    public static View findElementById(Activity activity, View root, String clientElementId) {
        if (root == null || activity == null || clientElementId == null) return null;
        DebugHelper.log("Finding Element Id: " + clientElementId + " in function findPlotlineView");
        try {
            if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
                View viewWithTag = root.findViewWithTag(clientElementId);
                DebugHelper.log("Found view with tag:" + viewWithTag);
                if (viewWithTag != null) {
                    return viewWithTag;
                }
                return findViewByNativeId(root, clientElementId);
            }

            View viewWithTag = root.findViewWithTag(clientElementId);
            if (viewWithTag != null) {
                return viewWithTag;
            }

            boolean isContentDescriptionId = clientElementId.startsWith("CD_");
            if (isContentDescriptionId && clientElementId.length() > 3) {
                String contentDescription = clientElementId.substring(3);
                ArrayList<View> views = new ArrayList<>();
                // The content-description search is a case-insensitive substring match, so the
                // type check below narrows the hits to the kinds of view that getElementName gives
                // CD_ keys to; the first such hit wins.
                root.findViewsWithText(views, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (views.size() > 0) {
                    for (View view : views) {
                        if (view instanceof BottomNavigationItemView
                                || view instanceof TabLayout.TabView) {
                            return view;
                        }
                    }
                }

                // With no tab or navigation match, the whole key, prefix included, is looked up as
                // an id name.
                int viewId = activity.getResources().getIdentifier(clientElementId, "id", activity.getPackageName());
                return findVisibleViewById(root, viewId);
            }

            // getIdentifier returns 0 when the app package has no id of that name.
            int viewId = activity.getResources().getIdentifier(clientElementId, "id", activity.getPackageName());
            return findVisibleViewById(root, viewId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches the root first and, only if nothing is found there, the view of the dialog fragment
     * that PlotlineInternal reports. The match is then lifted nthParent levels. The final lookup
     * returns that ancestor if it is visible to the user, or else the first visible descendant
     * that shares its id.
     */
    public static View findElementBySelector(Activity activity, View root, ClientElementSelector clientElementSelector) {
        try {
            View foundElement = findElementByText(activity, root, clientElementSelector);
            if (foundElement == null) {
                final DialogFragment nativeDialogFragment = PlotlineInternal.findNativeDialogFragment();
                if (nativeDialogFragment != null) {
                    foundElement = findElementByText(activity, nativeDialogFragment.getView(), clientElementSelector);
                }
            }

            // if we don't find the view yet we will stop searching
            if (foundElement == null) return null;

            // get the nth parent
            View nthParentView = getNthParent(foundElement, clientElementSelector.nthParent);
            if (nthParentView == null) {
                return null;
            }

            return findVisibleViewById(nthParentView, nthParentView.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Dispatches on the selector type; any other type ends with null. A bad regex or a null type
     * throws inside the try and also ends with null.
     */
    public static View findElementByText(Activity activity, View root, ClientElementSelector clientElementSelector) {
        if (root == null || activity == null) return null;

        if (!ClientElementSelector.isValid(clientElementSelector)) return null;

        DebugHelper.log("Finding Element with Text Value: " + clientElementSelector.text + " in function findPlotlineView");
        try {
            switch (clientElementSelector.type) {
                case "REGEX":
                    return findViewMatchingRegex(root, clientElementSelector);

                case "CONTAINS":
                    ArrayList<View> elements = new ArrayList<>();
                    // findViewsWithText matches a case-insensitive substring, so CONTAINS returns
                    // the first hit in the order the framework collects them.
                    root.findViewsWithText(elements, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);
                    if (elements.size() > 0) {
                        return elements.get(0);
                    }
                    return null;

                case "EQUALS":
                    ArrayList<View> elementsWithText = new ArrayList<>();
                    root.findViewsWithText(elementsWithText, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);

                    View foundElement = null;

                    // The loop keeps going after a match, so if several TextViews have whole text
                    // equal to the selector ignoring case, the last one collected is returned.
                    // Example: text "ok" matches "OK" but not "OK!".
                    for (View view : elementsWithText) {
                        if (view instanceof TextView) {
                            if (Objects.equals(((TextView) view).getText().toString().toLowerCase(), clientElementSelector.text.toLowerCase())) {
                                foundElement = view;
                            }
                        }
                    }

                    return foundElement;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches depth-first, checking each view before its children. find() accepts a match
     * anywhere in the text, so the pattern \d+ matches "Save 20%". The pattern is compiled again
     * for every TextView visited.
     */
    public static View findViewMatchingRegex(View root, ClientElementSelector clientElementSelector) {
        if (root == null) return null;

        if (root instanceof TextView) {
            String text = ((TextView) root).getText().toString();
            Matcher matcher = Pattern.compile(clientElementSelector.text).matcher(text);
            if (matcher.find()) {
                return root;
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View match = findViewMatchingRegex(viewGroup.getChildAt(i), clientElementSelector);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Climbs parent links recursively: n = 0 returns the view and n = 2 its grandparent. Returns
     * null for a negative n, or when a parent short of the target is not a View, as at the top of
     * a window's hierarchy.
     */
    public static View getNthParent(View view, int n) {
        if (view == null || n < 0) return null;
        if (n == 0) return view;

        try {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                return getNthParent((View) parent, n - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pre-order search for a view with the given id that the accessibility framework reports as
     * visible to the user. A matching view that isn't visible is passed over, but its children are
     * still searched, so a visible descendant with the same id can be returned.
     */
    public static View findVisibleViewById(View root, int id) {
        if (root.getId() == id) {
            boolean isVisible = false;
            try {
                // The node is taken from the pool and recycled once the visibility flag has been
                // read.
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                root.onInitializeAccessibilityNodeInfo(info);
                isVisible = info.isVisibleToUser();
                info.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isVisible) {
                return root;
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childViewById = findVisibleViewById(viewGroup.getChildAt(i), id);
                if (childViewById != null) {
                    return childViewById;
                }
            }
        }
        return null;
    }

    /**
     * Each registered callback receives the error, and then clearCallBacks runs. If a callback
     * throws, the remaining callbacks are skipped and the clear is not reached.
     */
    public static void notifyInitFailure(String error) {
        try {
            for (InitCallback callback : Plotline.getInstance().getInitCallbacks()) {
                callback.onFailure(error);
            }
            Plotline.getInstance().clearCallBacks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the React Native id stored as a view tag under the cached key. Only a String tag
     * counts; any other value, or no tag, gives null.
     */
    public static String getRnNativeId(View view) {
        // Get View tag from ID
        if (cachedRnNativeId == null) {
            try {
                cachedRnNativeId = view.getResources().getIdentifier("view_tag_native_id", "id", view.getContext().getPackageName());
                DebugHelper.log("Found RN Native ID: " + cachedRnNativeId);
            } catch (Exception e) {
                e.printStackTrace();
                cachedRnNativeId = 0;
            }
        }
        if (cachedRnNativeId != null) {
            Object nativeId = view.getTag(cachedRnNativeId);
            if (nativeId instanceof String) {
                return nativeId.toString();
            }
        }
        return null;
    }

    /**
     * Pre-order depth-first search that compares each view's React Native id with the wanted one.
     * The first equal view wins, and the result is null if the subtree has none.
     */
    public static View findViewByNativeId(View root, String rnNativeId) {
        // Iterate nested views to find View
        String rootNativeId = getRnNativeId(root);
        if (rootNativeId != null && rootNativeId.equals(rnNativeId)) {
            return root;
        }

        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View viewById = findViewByNativeId(viewGroup.getChildAt(i), rnNativeId);
                if (viewById != null) {
                    return viewById;
                }
            }
        }
        return null;
    }

    /**
     * The event goes to Plotline.track with the caller's properties first. Only after that, and
     * only if a listener is registered, are the timestamp, user id, device id and every key of
     * sourceData added; sourceData overwrites on clashes. A non-null properties object is changed
     * in place, so the caller sees the added keys.
     */
    public static void trackEvent(String eventName, JSONObject properties, JSONObject sourceData) {
        Plotline.track(eventName, properties);
        if (Plotline.getInstance().getPlotlineEventListener() != null) {
            try {
                // Seconds, truncated: 12345 ms becomes 12.
                long timestamp = System.currentTimeMillis() / 1000;
                if (properties == null) {
                    properties = new JSONObject();
                }
                properties.put("timestamp", timestamp);
                properties.put("userId", Plotline.getInstance().getIdentityManager().getUserId());
                properties.put("deviceId", Plotline.getInstance().getIdentityManager().getDeviceId());

                if (sourceData != null) {
                    Iterator<String> keys = sourceData.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        properties.put(key, sourceData.get(key));
                    }
                }

                final JSONObject finalProperties = properties;
                // The listener always runs on the main thread; when called from the main thread,
                // it runs after this method returns.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Plotline.getInstance().getPlotlineEventListener().onEvent(eventName, finalProperties);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The catch sits outside the loop, so one failing put stops the copy and returns the entries
     * added so far.
     */
    public static JSONObject mapToJsonObject(Map<String, String> stringMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Every single quote is replaced, including any inside keys or values, so {'a':'b'} parses as
     * {"a":"b"}. Malformed input makes Gson throw, and that exception is not caught here.
     */
    public static Map<String, String> parseStringMap(String mapString) {
        // Single quotes are turned into double quotes before parsing
        String adjustedString = mapString.replace("'", "\"");
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return gson.fromJson(adjustedString, type);
    }

    /**
     * Builds a new object rather than editing the input. A key is copied only when getString
     * succeeds on it and gives at most 200 characters; a key that throws is skipped. Null input
     * returns null.
     */
    public static JSONObject sanitizeProperties(JSONObject properties) {
        if (properties == null) {
            return null;
        }
        try {
            JSONObject optimisedProperties = new JSONObject();
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    if (properties.getString(key).length() > 200) {continue;}
                    optimisedProperties.put(key, properties.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return optimisedProperties;
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Each key whose value is a JSON array becomes a set of that array's string elements; keys
     * with other values are logged and left out.
     */
    public static HashMap<String, Set<String>> toAttributeSetMap(JSONObject jsonObject) {
        HashMap<String, Set<String>> stringSetHashMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                stringSetHashMap.put(key, toStringSet(jsonObject.getJSONArray(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stringSetHashMap;
    }

    public static JSONObject mergeJsonObjects(JSONObject target, JSONObject source) {
        try {
            // target is changed in place and returned, not copied. On a key clash the value from
            // source wins. If a put fails partway, the keys merged so far remain.
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.put(key, source.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * Unions source into destination. For a shared key, the existing destination set is extended
     * with addAll; a new key gets its own copy, so later changes to the source set don't reach
     * destination.
     */
    public static void mergeStringSetMaps(Map<String, Set<String>> destination, Map<String, Set<String>> source) {
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();

            if (destination.containsKey(key)) {
                destination.get(key).addAll(value);
            } else {
                destination.put(key, new HashSet<>(value));
            }
        }
    }

    /**
     * Depth-first, with each child followed by its own descendants. Children are listed only for a
     * fragment that is visible and has a view, so a hidden fragment contributes no descendants,
     * though the hidden fragment itself still appears in its parent's list.
     */
    public static List<Fragment> getChildFragments(Fragment fragment) {
        List<Fragment> fragmentList = new ArrayList<Fragment>();

        if (fragment != null &&
                fragment.isVisible() &&
                fragment.getView() != null) {

            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            if (fragmentManager == null) {
                return new ArrayList<>();
            }

            List<Fragment> fragments = fragmentManager.getFragments();

            for (Fragment childFragment : fragments) {
                fragmentList.add(childFragment);
                fragmentList.addAll(getChildFragments(childFragment));
            }
        }

        return fragmentList;
    }

    /**
     * When detection is on, each current fragment is followed by its descendants from
     * getChildFragments; an exception keeps whatever was collected before it.
     */
    public static List<Fragment> getOverlappingFragments() {
        // If disabled, we track root level fragments only
        if (!Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            return Plotline.getInstance().getCurrentFragments();
        }
        final List<Fragment> fragmentList = new ArrayList<>();

        try {

            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                fragmentList.add(fragment);
                fragmentList.addAll(getChildFragments(fragment));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragmentList;
    }

    /**
     * Pairs each fragment's simple class name with its view rectangle, keeping only visible
     * fragments whose view is attached to a window; isFragmentOverlapping compares against these
     * names.
     */
    public static List<Pair<String, RectF>> getFragmentRects() {
        List<Fragment> fragments = getOverlappingFragments();

        List<Pair<String, RectF>> fragmentNamesWithPositions = new ArrayList<>();

        for (Fragment fragment : fragments) {
            try {
                if (fragment.isVisible() && fragment.getView() != null && fragment.getView().getWindowToken() != null) {
                    String className = fragment.getClass().getSimpleName();
                    // Use the top View of the fragment for its coordinates.
                    RectF rectF = DimensionUtils.getViewRect(fragment.getView());
                    fragmentNamesWithPositions.add(new Pair<>(className, rectF));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Plotline.getInstance().getShouldEnableDebug()) {
            DebugHelper.log("[Overlapping Fragment] Fragments Captured: " + fragmentNamesWithPositions.toString());
        }
        return fragmentNamesWithPositions;
    }

    /**
     * Walks the list from the end, and the first rectangle that intersects the view decides: a
     * fragment with the same name means no overlap, any other name means overlap. No intersecting
     * rectangle, or any null argument, gives false. Example: entries [Home, Dialog] that both
     * intersect give true for Home, because Dialog is checked first.
     */
    public static boolean isFragmentOverlapping(View view, String fragmentName, List<Pair<String, RectF>> fragmentPositions) {
        DebugHelper.log("[Overlapping Fragment] Checking for Overlapping Fragment for " + fragmentName);
        if (view == null || fragmentName == null || fragmentPositions == null) {
            DebugHelper.log("[Overlapping Fragment] View or fragmentId or fragmentRects is null");
            return false;
        }
        RectF viewRect = DimensionUtils.getViewRect(view);
        // iterate from last in list
        for (int i = fragmentPositions.size() - 1; i >= 0; i--) {
            Pair<String, RectF> fragmentPosition = fragmentPositions.get(i);
            if (RectF.intersects(viewRect, fragmentPosition.second)) {
                if (fragmentName.equals(fragmentPosition.first)) {
                    DebugHelper.log("[Overlapping Fragment] Same Fragment Found: " + fragmentPosition.first + " with position " + fragmentPosition.second);
                    return false;
                } else {
                    DebugHelper.log("[Overlapping Fragment] Overlapping Fragment Found: " + fragmentPosition.first + " with position " + fragmentPosition.second);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the text in an inverse look: the background colour becomes the text and border colour,
     * over a transparent fill with border width 1. It works on a clone, so the caller's styles
     * stay unchanged.
     */
    public static void showHighlightedText(Context context, Layout textLayout, Styles styles, TextView textView, String text, Boolean appHideBeforeLoading) {
        Styles highlightedStyles = styles.clone();
        highlightedStyles.color = styles.backgroundColor;
        highlightedStyles.backgroundColor = "#00000000";
        highlightedStyles.borderColor = styles.backgroundColor;
        highlightedStyles.borderWidth = 1;

        StepViewBuilder.applyTextStyles(context, textLayout, highlightedStyles, textView, text, appHideBeforeLoading);
    }

    /**
     * Starts from the highlighted look. Then, over 600 ms, it fades the fill from transparent to
     * the background colour while the text fades from that colour to the normal text colour,
     * ending in the regular style. Both colour strings must be valid for Color.parseColor, or it
     * throws.
     */
    public static void showAnimatedText(Context context, Layout textLayout, Styles styles, TextView textView, String text) {
        showHighlightedText(context, textLayout, styles, textView, text, false);
        int colorValue = Color.parseColor(styles.backgroundColor);
        int textColor = Color.parseColor(styles.color);
        ValueAnimator backgroundAnimation = null;

        GradientDrawable gradientDrawable;
        // An existing GradientDrawable is reused, so its shape and border stay. Otherwise a new
        // one with the corner radius is installed for the fill animation to colour.
        final Drawable background = textView.getBackground();
        if (background instanceof GradientDrawable) {
            gradientDrawable = (GradientDrawable) background;
        } else {
            gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(styles.cornerRadius);
            textView.setBackground(gradientDrawable);
        }

        int animationTime = 600;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backgroundAnimation = ValueAnimator.ofArgb(Color.parseColor("#00000000"), colorValue);
        }
        if (backgroundAnimation != null) {
            backgroundAnimation.setDuration(animationTime); // milliseconds
            final GradientDrawable finalGradientDrawable = gradientDrawable;
            backgroundAnimation.addUpdateListener(animator ->
                    finalGradientDrawable.setColor((int) animator.getAnimatedValue()));
        }

        ValueAnimator textColorAnimation = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textColorAnimation = ValueAnimator.ofArgb(colorValue, textColor);
        }
        if (textColorAnimation != null) {
            textColorAnimation.setDuration(animationTime);
            textColorAnimation.addUpdateListener(animator ->
                    textView.setTextColor((int) animator.getAnimatedValue()));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(backgroundAnimation, textColorAnimation);
        animatorSet.start();
    }

    /**
     * Maps a layout size: 0 means wrap content, -1 means match parent, and a positive value is dp
     * converted through dpToPx and truncated to whole pixels. Other negative values fall back to
     * wrap content.
     */
    public static int toViewSize(double value) {
        if (value == 0.0) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (value == -1) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (value > 0) {
            return (int) DimensionUtils.dpToPx((float) value);
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Collects each story's id; a null list gives an empty set, and duplicate ids collapse.
     */
    public static Set<String> getStoryIds(List<StoryData> storiesData) {
        Set<String> ids = new HashSet<>();
        if (storiesData != null) {
            for (StoryData storyData : storiesData) {
                ids.add(storyData.id);
            }
        }
        return ids;
    }

    public static void bounceView(View view) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(-20.0F, 0.0F);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(800L);
        // The bounce repeats while the view is attached, moving it up to 20 px above its resting
        // position and back, 800 ms each way; it stops when the view leaves its window.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.addUpdateListener(animation -> {
            final float animatedValue = (Float) animation.getAnimatedValue();
            view.setTranslationY(animatedValue);
        });
        // Restarts the bounce when the view is attached again; the isStarted check avoids
        // restarting an animation that is already running.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!valueAnimator.isStarted()) valueAnimator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                valueAnimator.cancel();
            }
        });
        // The animation also starts right away, since the view may already be attached and then no
        // attach callback would arrive.
        valueAnimator.start();
    }

    /**
     * Builds "PL-" followed by length characters drawn from 36 uppercase letters and digits, with
     * a dash before every fourth character after the first: length 10 gives a shape like
     * PL-XXXX-XXXX-XX. A length of 0 or less gives just "PL-".
     */
    public static String generateRandomId(int length) {
        final String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final StringBuilder randomStringBuilder = new StringBuilder();
        final Random random = new Random();
        randomStringBuilder.append("PL-");
        for (int i = 0; i < length; i++) {
            if (i > 0 && i % 4 == 0) {
                randomStringBuilder.append('-');
            }
            final char randomChar = charSet.charAt(random.nextInt(charSet.length()));
            randomStringBuilder.append(randomChar);
        }
        return randomStringBuilder.toString();
    }

    /**
     * Null-safe equality: two nulls are equal, and a null and a non-null are not.
     */
    public static boolean objectEquals(String object1, String object2) {
        if (object1 == null && object2 == null) {
            return true;
        } else if (object1 != null && object2 != null) {
            return object1.equals(object2);
        }
        return false;
    }

    /**
     * Stores the current time as each campaign's start with no end yet, replacing any earlier
     * entry for that id.
     */
    public static void markCampaignsLoadStart(List<Campaign> loadedCampaigns) {
        try {
            for (Campaign campaign : loadedCampaigns) {
                Pair<Long, Long> loadTimes = new Pair<>(System.currentTimeMillis(), null);
                Plotline.getInstance().getLoadTimeMap().put(campaign.id, loadTimes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Record the load end time for a campaign
    public static void markCampaignLoadEnd(String campaignId) {
        // Keeps the recorded start and adds the end time; a campaign with no start entry is left
        // untouched.
        try {
            if (Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) {
                final Pair<Long, Long> loadTimes = Plotline.getInstance().getLoadTimeMap().get(campaignId);
                Pair<Long, Long> newLoadTimes = new Pair<>(loadTimes.first, System.currentTimeMillis());
                Plotline.getInstance().getLoadTimeMap().put(campaignId, newLoadTimes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns (web load time, display time) in milliseconds and removes the entry, so a second
     * call gives null. Example: start 1000, end 1400 and now 2500 give (400, 1500); with no end
     * recorded, the first value is null.
     */
    public static Pair<Long, Long> getCampaignLoadTimes(String campaignId) {
        try {
            if (!Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) {
                return null;
            }

            Pair<Long, Long> loadTimes = Plotline.getInstance().getLoadTimeMap().get(campaignId);
            if (loadTimes == null) return null;
            final Long startTime = loadTimes.first;
            final Long endTime = loadTimes.second;

            final Long displayTime = System.currentTimeMillis() - startTime;

            Long webLoadTime = null;
            if (endTime != null) {
                webLoadTime = endTime - startTime;
            }
            Plotline.getInstance().getLoadTimeMap().remove(campaignId);
            return new Pair<>(webLoadTime, displayTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
