/*
 * Robolectric tests of how a test user's page is captured and uploaded. When a page is tracked, a
 * floating button appears. Its capture button hides the button and takes a screenshot, and the
 * stub backend then receives a page-image request, an uploaded image and a page record listing
 * each element's screen position. setUp resets the static focus listener, internal instance and
 * modal dialog fields so a button from one test cannot reach the next. Other tests check that a
 * native dialog is captured at the dialog window's own size, and that a user who is not a test
 * user gets no button.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Modal.ModalDialog;

@RunWith(RobolectricTestRunner.class)
public class PageCaptureTest {
    private Harness h;

    @Before
    public void setUp() {
        // These are static fields, so each is cleared before the test; otherwise a dialog or
        // listener left by an earlier test could be found and reused here.
        FlowManager.windowFocusListener = null;
        PlotlineInternal.instance = null;
        ModalDialog.instance = null;
        ModalDialog.shown = false;
    }

    @After
    public void tearDown() {
        // h stays null if Harness.start threw, so there may be nothing to stop.
        if (h != null) h.stop();
    }

    @Test
    public void pageCaptureUserCapturesThePage() throws Exception {
        h = Harness.start(null);
        TextView pay = new TextView(h.host);
        pay.setText("Pay");
        // The tag is what the page record reports as clientElementId, which the loop below
        // matches.
        pay.setTag("pay_button");
        // A fixed 200 by 80 pixel size lets the reported width and height be compared exactly.
        h.host.column.addView(pay, new LinearLayout.LayoutParams(200, 80));
        // Initialising as qa-user, unlike user-1 in otherUsersGetNoFloatingButton, is what makes
        // the floating button appear for the tracked page.
        h.init("qa-user");
        Plotline.trackPage("Checkout", h.host);
        // The floating button shows the tracked page name, so finding the text "Checkout" is how
        // the test knows the button is up.
        Harness.waitFor("floating button", () -> h.findText("Checkout") != null);
        ModalDialog button = ModalDialog.instance;
        assertTrue(button.isShowing());

        // The button must already be hidden when the click returns, since the next assert runs
        // without waiting; otherwise the screenshot would include it.
        button.captureButton.performClick();
        assertFalse("the button stays out of the screenshot", button.isShowing());
        // Only the page record is waited for; the image request is read right after, so it is
        // expected to have arrived first.
        Harness.waitFor("page registered", () -> !h.backend.received(StubBackend.PAGE).isEmpty());
        JSONObject imageRequest = h.backend.received(StubBackend.PAGE_IMAGE).get(0);
        // The client page id is "a:" followed by the tracked name, both here and in the page
        // record.
        assertEquals("a:Checkout", imageRequest.getString("clientPageId"));
        assertEquals("test-user-token-1", h.backend.requests(StubBackend.PAGE_IMAGE).get(0).header("test-user-token"));
        JSONObject page = h.backend.received(StubBackend.PAGE).get(0);
        assertEquals("a:Checkout", page.getString("clientPageId"));
        // pageImage holds the key under which the stub kept the uploaded bytes.
        byte[] png = h.backend.uploaded(page.getString("pageImage"));
        assertNotNull(png);
        // 0x89 is the first byte of the PNG signature, so the upload is a PNG.
        assertEquals(0x89, png[0] & 0xff);
        // The page width is that of the host window's decor view.
        assertEquals(h.host.getWindow().getDecorView().getWidth(), page.getInt("pageWidth"));

        JSONArray elements = page.getJSONArray("pageElements");
        JSONObject position = null;
        // The order of elements is not assumed, so the list is searched by clientElementId; if
        // pay_button is missing, position stays null and the assert below prints the whole list.
        for (int i = 0; i < elements.length(); i++) {
            if ("pay_button".equals(elements.getJSONObject(i).getString("clientElementId"))) {
                position = elements.getJSONObject(i).getJSONObject("position");
                assertFalse(elements.getJSONObject(i).getBoolean("isWidget"));
            }
        }
        assertNotNull("pay_button among " + elements, position);
        // x and y are absolute screen coordinates, so they are compared with getLocationOnScreen
        // rather than with the view's offset in its parent.
        int[] onScreen = new int[2];
        pay.getLocationOnScreen(onScreen);
        assertEquals(onScreen[0], position.getInt("x"));
        assertEquals(onScreen[1], position.getInt("y"));
        assertEquals(200, position.getInt("width"));
        assertEquals(80, position.getInt("height"));
        // The button comes back once the capture ends; the page change below relies on it being
        // shown again.
        Harness.waitFor("floating button back", button::isShowing);

        // The label follows the page, and the button follows the user to the next activity.
        Plotline.trackPage("Cart", h.host);
        assertNotNull(h.findText("Cart"));
        // Focus on the new activity is what moves the button there; without
        // windowFocusChanged(true) the wait below would time out.
        TestHost next = Robolectric.buildActivity(TestHost.class).setup().windowFocusChanged(true).get();
        Harness.waitFor("button on the next activity", () -> ModalDialog.instance.activity == next && ModalDialog.instance.isShowing());
        // The label keeps the last tracked page, "Cart", after moving.
        assertEquals("Cart", ((TextView) ModalDialog.instance.findViewById(R.id.plotlinefloatingbutton_screen_name)).getText().toString());
    }

    /** A dialog fragment of the host app, smaller than the screen. */
    public static class SmallDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // One 120 by 90 child keeps the dialog window narrower than the host, which the first
            // assert below needs.
            LinearLayout root = new LinearLayout(inflater.getContext());
            root.addView(new View(inflater.getContext()), new LinearLayout.LayoutParams(120, 90));
            return root;
        }
    }

    @Test
    public void aNativeDialogIsCapturedAtItsOwnSize() throws Exception {
        h = Harness.start(null).init("user-1");
        // The NATIVE framework is set before the screenshot so the capture takes this path.
        Plotline.setFramework("NATIVE");
        SmallDialog dialog = new SmallDialog();
        dialog.showNow(h.host.getSupportFragmentManager(), "small");
        // A short settle lets the dialog window lay out before it is captured.
        Harness.settle(100);
        // A one-element array holds the result because the callback lambda cannot assign a local
        // variable.
        Bitmap[] shot = new Bitmap[1];
        PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(h.host, bitmap -> shot[0] = bitmap);
        Harness.waitFor("screenshot", () -> shot[0] != null);
        View dialogRoot = dialog.getDialog().getWindow().getDecorView();
        // This precondition makes the size checks below tell the dialog apart from the full
        // screen.
        assertTrue(dialogRoot.getWidth() < h.host.getWindow().getDecorView().getWidth());
        assertEquals(dialogRoot.getWidth(), shot[0].getWidth());
        assertEquals(dialogRoot.getHeight(), shot[0].getHeight());
    }

    @Test
    public void otherUsersGetNoFloatingButton() throws Exception {
        h = Harness.start(null).init("user-1");
        Plotline.trackPage("Checkout", h.host);
        // Nothing arrives to wait for when the button is absent, so a fixed settle is used before
        // asserting that none was created.
        Harness.settle(200);
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertNull(ModalDialog.instance);
    }
}
