package example;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * The example host app: one screen that starts the SDK against the endpoint it is given, tracks
 * its page, identifies its user, holds a widget slot and tracks an event when "checkout" is called.
 */
public class ExampleActivity extends FragmentActivity {
    public static final String EXTRA_ENDPOINT = "endpoint";
    public PlotlineWidget banner;
    public int widgetWidth = -1, widgetHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example shop");
        column.addView(title);
        banner = new PlotlineWidget(this, "home_banner", (width, height) -> {
            widgetWidth = width;
            widgetHeight = height;
        });
        column.addView(banner);
        setContentView(column);

        Plotline.init(this, "example-key", "example-user", getIntent().getStringExtra(EXTRA_ENDPOINT));
        Plotline.trackPage("Home", this);
        try {
            Plotline.identify(new JSONObject().put("plan", "gold").put("city", "Pune"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkout() {
        try {
            Plotline.track("Checkout Started", new JSONObject().put("amount", 499), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
