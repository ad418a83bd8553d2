package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import backend.StubBackend;
import so.plotline.insights.Listeners.InitCallback;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Harness h;

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    @Test
    public void initAppliesTheWorkspaceAndRunsInitCallbacks() throws Exception {
        h = Harness.start(null);
        AtomicBoolean called = new AtomicBoolean();
        Plotline.getInstance().registerInitCallback(new InitCallback() {
            @Override public void onSuccess() { called.set(true); }
            @Override public void onFailure(String error) { }
        });
        h.init("user-1");
        Harness.waitFor("init callback", called::get);
        assertTrue(Plotline.getInstance().getEvents().contains("Checkout Started"));
        assertEquals("SELECTED", Plotline.getInstance().getMetricEventsType());
        assertNotNull(Plotline.getInstance().getFlowStore());
        assertEquals("test-key", h.backend.requests(StubBackend.INIT).get(0).header("api-key"));
        assertEquals("user-1", h.backend.requests(StubBackend.INIT).get(0).header("ref-id"));
    }
}
