/*
 * Contract for finding client elements on screen. getView returns a view synchronously, while the
 * other three methods report through listeners, which lets PlotlineInternal's default answer after
 * work from the WebView, the view queue or a background task. Implementations are installed with
 * PlotlineInternal.setPositionCallback.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

public interface PlotlineViewPositionCallback {

    public View getView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector);

    public void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener plotlineViewPositionCompleteListener);

    // Check if views are present in the current activity screen(including webviews)
    public void areViewsPresent(Activity activity,
                                List<ElementSearchObject> elementSearchObjects,
                                PlotlineViewsPresenceListener plotlineViewsPresenceListener);

    public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener);
}
