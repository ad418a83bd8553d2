package so.plotline.insights;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/** The host app's screen in tests: a Material-themed FragmentActivity with one empty column. */
public class TestHost extends FragmentActivity {
    public LinearLayout column;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Material components need a Material theme. It is set before super.onCreate so the whole
        // activity uses it.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        setContentView(column);
    }
}
