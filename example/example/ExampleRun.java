package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.StubBackend;
import so.plotline.insights.Plotline;

/**
 * Runs the example under Robolectric (the Android host here) against the stubs/ backend started
 * on 127.0.0.1 with stubs/workspace.json, and prints what the SDK put on screen and what the
 * backend received. Run: mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StubBackend backend = StubBackend.start(new File("stubs/workspace.json"));
        try {
            Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_ENDPOINT, backend.url());
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            loop(() -> Plotline.getInstance().getInitialized() && activity.widgetHeight > 0);
            activity.checkout();
            loop(() -> Plotline.isPlotlineVisible());
            loop(() -> false); // let the shown step be reported

            System.out.println("== On screen ==");
            System.out.println("[host window]");
            print(activity.getWindow().getDecorView(), "  ");
            System.out.println("  widget home_banner: " + activity.widgetWidth + " x " + activity.widgetHeight + " dp");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("[" + dialog.getClass().getSimpleName() + "]");
                    print(dialog.getWindow().getDecorView(), "  ");
                }
            }
            System.out.println("== Backend received ==");
            for (StubBackend.Request request : backend.requests()) {
                System.out.println(request.method + " /" + request.path + " " + request.body);
            }
        } finally {
            backend.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** Runs the main looper until done holds, for 5 s at the most. */
    private static void loop(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
