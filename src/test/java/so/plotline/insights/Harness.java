package so.plotline.insights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.StubBackend;

/** Starts the stubs/ backend, the host activity and the SDK, and runs the main looper until a condition holds. */
public final class Harness {
    public StubBackend backend;
    public TestHost host;

    /** A fresh SDK state, the stub backend on the example workspace changed by edit, and the host shown. */
    public static Harness start(Consumer<JSONObject> edit) throws Exception {
        // The previous session's batch uploader would go on sending the shared queue.
        if (Plotline.instance != null && Plotline.instance.getEventsBatchUploader() != null) {
            Plotline.instance.getEventsBatchUploader().stop();
        }
        // Both singletons are cleared so that nothing from the previous test's session carries
        // into this one.
        Plotline.instance = null;
        FlowManager.instance = null;
        Harness h = new Harness();
        // The path is relative to the working directory. The edit is applied before the backend is
        // built, so the backend serves the edited copy.
        JSONObject workspace = new JSONObject(new String(Files.readAllBytes(new File("stubs/workspace.json").toPath()), StandardCharsets.UTF_8));
        if (edit != null) edit.accept(workspace);
        h.backend = new StubBackend(workspace);
        h.backend.start();
        // setup() takes the activity through create, start and resume, so the host is already
        // resumed and visible when init runs.
        ActivityController<TestHost> controller = Robolectric.buildActivity(TestHost.class).setup();
        h.host = controller.get();
        return h;
    }

    /** Plotline.init against the backend for userId, then waits until the session is initialized. */
    public Harness init(String userId) {
        // The backend URL is read here, so start must have run first.
        Plotline.init(host, "test-key", userId, backend.url());
        waitFor("init", () -> Plotline.getInstance().getInitialized());
        return this;
    }

    public void stop() {
        backend.stop();
    }

    /** Runs the main looper (and its clock) until cond holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // The 10 s deadline is wall-clock time. Each round also moves the main looper's clock on
        // by 20 ms, so delayed main-thread work comes due.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            // fail throws, so the loop ends here on timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives other threads time to make progress between looper rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued work run for a while without a condition. */
    public static void settle(long millis) {
        // There is no early exit. The loop always runs for the whole period, even when nothing is
        // queued.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The root views on screen: the host's window and every shown dialog's window. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(host.getWindow().getDecorView());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        // The latest dialog is also checked on its own. The contains test keeps its root from
        // being listed twice.
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing() && !roots.contains(latest.getWindow().getDecorView())) {
            roots.add(latest.getWindow().getDecorView());
        }
        return roots;
    }

    /** The first shown TextView whose text is text, in any root, or null. */
    public TextView findText(String text) {
        for (View root : roots()) {
            TextView found = findText(root, text);
            if (found != null) return found;
        }
        return null;
    }

    public static TextView findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches. isShown
        // skips views that are hidden themselves or that sit under a hidden parent.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or the nearest clickable parent of it. */
    public void click(String text) {
        View v = findText(text);
        if (v == null) fail("no view shows " + text);
        // Climbs the parents until it finds a view with a listener. At the top the parent is not a
        // View, so v becomes null.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) fail(text + " is not clickable");
        v.performClick();
    }

    /** A media server on 127.0.0.1: a path with "missing" in it is not found, any other gets four bytes. */
    public static HttpServer media() throws IOException {
        // Port 0 takes a free port; url() reads back the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            // A length of -1 sends no body. A length of 4 matches the four bytes written below.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            if (found) exchange.getResponseBody().write(new byte[]{0, 0, 0, 1});
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
