package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.R;

/**
 * The test user's floating button: the current page's name and a capture button, in a small window
 * over the activity that leaves the rest of the screen usable. It can be dragged; its position is
 * kept across activities, so a dialog made for a later activity can restore it.
 */
public class ModalDialog extends Dialog {
    public static ModalDialog instance = null;
    /**
     * Set by show and never reset here, so it stays true after a dismiss.
     */
    public static boolean shown = false;
    /**
     * The last position of the window's top-left corner, in pixels.
     */
    public static int savedX = 0, savedY = 0;

    public Activity activity;
    public View contentView;
    public View captureButton;

    /**
     * One dialog per activity: a new activity gets a new dialog, since a dialog lives in its
     * activity's window.
     */
    public static ModalDialog getInstance(Activity activity) {
        // Activities are compared by identity: the same activity keeps its dialog, and a different
        // one gets a new dialog.
        if (instance == null || instance.activity != activity) {
            if (instance != null) {
                try {
                    // Dismissing a dialog whose activity window is gone can throw, so failures are
                    // only logged.
                    if (instance.isShowing()) instance.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            instance = new ModalDialog(activity);
        }
        return instance;
    }

    public static boolean wasShown() {
        return shown;
    }

    public ModalDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = LayoutInflater.from(activity).inflate(R.layout.plotline_floating_button, null);
        setContentView(contentView);
        captureButton = contentView.findViewById(R.id.plotlinefloatingbutton_capture);
        // Back presses and outside touches never close it; only dismiss does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Touches outside the button reach the activity, and the activity keeps the focus.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // With TOP|START gravity, the params.x and params.y set by moveTo are offsets from the
            // top-left corner.
            window.setGravity(Gravity.TOP | Gravity.START);
        }
        enableDragging();
    }

    @Override
    public void show() {
        super.show();
        shown = true;
    }

    /**
     * Places the button at its starting position.
     */
    public void showInitialState() {
        // At density 2 the button starts 32 px from the left and 240 px from the top.
        savedX = (int) DimensionUtils.dpToPx(16);
        savedY = (int) DimensionUtils.dpToPx(120);
        moveTo(savedX, savedY);
    }

    /**
     * Puts the button back where it was last left.
     */
    public void restoreState() {
        moveTo(savedX, savedY);
    }

    public void moveTo(int x, int y) {
        Window window = getWindow();
        if (window == null) return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = x;
        params.y = y;
        window.setAttributes(params);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void enableDragging() {
        contentView.setOnTouchListener(new View.OnTouchListener() {
            float startRawX, startRawY;
            int startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the window itself moves during
                        // the drag, which would shift view-relative ones.
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        startX = savedX;
                        startY = savedY;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Clamped at 0 on the left and top only; there is no bound at the right or
                        // bottom edge.
                        savedX = Math.max(0, startX + (int) (event.getRawX() - startRawX));
                        savedY = Math.max(0, startY + (int) (event.getRawY() - startRawY));
                        moveTo(savedX, savedY);
                        return true;
                    // Other actions fall through unhandled.
                    default:
                        return false;
                }
            }
        });
    }
}
