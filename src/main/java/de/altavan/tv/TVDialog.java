/*
 * Builds a dark, rounded, scrollable TV dialog with a brand header, a title and an optional
 * description, built by hand in code rather than from a layout resource. action appends full-width
 * buttons below the description; each one dismisses the dialog before running its Runnable and
 * recolors itself as D-pad focus moves. show sizes the window to the measured content, capped to
 * the screen, and moves focus to the first added button.
 */
package de.altavan.tv;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class TVDialog extends Dialog {
    private final LinearLayout content;
    private final TextView description;
    /**
     * The first button added through action; show gives it focus, and later buttons leave it
     * unchanged.
     */
    private Button first;

    TVDialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        var scroll = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(28), dp(22), dp(28), dp(22));
        var background = new GradientDrawable();
        background.setColor(Color.rgb(17, 20, 27));
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), Color.rgb(54, 61, 73));
        content.setBackground(background);

        var header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        var mark = new ImageView(context);
        mark.setImageResource(R.drawable.altavan_mark);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(mark, new LinearLayout.LayoutParams(dp(34), dp(34)));
        var brand = text("altavan", 16, Color.rgb(229, 160, 13));
        brand.setPadding(dp(12), 0, 0, 0);
        header.addView(brand);
        content.addView(header);

        var titleView = text(title, 27, Color.WHITE);
        titleView.setPadding(0, dp(16), 0, dp(10));
        content.addView(titleView);
        // A null message becomes empty text and, like an empty one, leaves the description hidden
        // until setDescription sets text.
        description = text(message == null ? "" : message, 15, Color.rgb(173, 179, 191));
        description.setPadding(0, 0, 0, dp(12));
        description.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        // A polite live region lets accessibility services announce text that setDescription
        // replaces later.
        description.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(description);
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);
        // Only a button, or whatever Dialog does on back, closes the dialog; touching outside does
        // not.
        setCanceledOnTouchOutside(false);
    }

    void setDescription(String message) {
        // Shows the description even when the dialog was built with no message.
        description.setText(message);
        description.setVisibility(View.VISIBLE);
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, rounded; at density 2.0, dp(28) gives 56
        // px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        var view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    TVDialog action(String label, Runnable action) {
        var button = new Button(getContext());
        button.setText(label);
        button.setTextSize(17);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(dp(18), 0, dp(18), 0);
        // Dismissal happens before the action runs, so the dialog is already closing when the
        // action executes.
        button.setOnClickListener(view -> { dismiss(); action.run(); });
        button.setOnFocusChangeListener((view, focused) -> style(button, focused));
        // Applies the unfocused look at once, since the listener only fires on a focus change.
        style(button, false);
        var params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(8);
        content.addView(button, params);
        if (first == null) first = button;
        // Returns this so calls can be chained, with buttons stacked in call order.
        return this;
    }

    private void style(Button button, boolean focused) {
        // A new drawable per call keeps buttons from sharing one background instance.
        var shape = new GradientDrawable();
        shape.setCornerRadius(dp(8));
        shape.setColor(focused ? Color.rgb(229, 160, 13) : Color.rgb(38, 44, 54));
        button.setBackground(shape);
        button.setTextColor(focused ? Color.BLACK : Color.WHITE);
    }

    @Override
    public void show() {
        // The window settings below run after super.show(), so they apply to the window already
        // being shown.
        super.show();
        var window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.80f);
            // Width is 420 dp capped by the screen width minus 64 dp; at density 2.0 on a 1920 px
            // screen that is min(840, 1792) = 840 px.
            var width = Math.min(dp(420), getContext().getResources().getDisplayMetrics().widthPixels - dp(64));
            var height = getContext().getResources().getDisplayMetrics().heightPixels - dp(48);
            // Measuring at the exact width with unspecified height gives the content's natural
            // height; the result is capped at screen height minus 48 dp, and the ScrollView
            // scrolls anything taller.
            content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.setLayout(width, Math.min(content.getMeasuredHeight(), height));
            window.setGravity(Gravity.CENTER);
        }
        // Focusing a button lets a D-pad user act without first moving focus.
        if (first != null) first.requestFocus();
    }
}
