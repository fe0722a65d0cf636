/*
 * Shows a full-screen launch overlay: a centred column with a loading message and an indeterminate
 * amber bar that sits over the background image. The same column is later changed in place by
 * showError. That method hides the bar, swaps in an error text and adds a row with two buttons
 * that run the caller's retry and server-settings callbacks. The fields hold the column, message
 * and bar so showError can change them after construction. The dp, action and styleButton helpers
 * turn sizes into pixels and give the buttons the amber focus look that D-pad navigation relies
 * on.
 */
package de.altavan.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LaunchView extends FrameLayout {
    private final LinearLayout status;
    private final TextView message;
    private final ProgressBar progress;

    LaunchView(Context context) {
        super(context);
        // Being clickable lets the overlay take touches so they do not reach views layered beneath
        // it, and the content description reads the app name to accessibility services.
        setBackgroundResource(R.drawable.launch_background);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(context.getString(R.string.app_name));

        status = new LinearLayout(context);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.CENTER);
        // The column is 640dp wide and centred, then shifted 150dp down so the text sits below the
        // middle of the background rather than over it.
        LayoutParams statusParams = new LayoutParams(dp(640), LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(status, statusParams);
        status.setTranslationY(dp(150));

        message = new TextView(context);
        message.setText(R.string.launch_loading);
        message.setTextColor(Color.rgb(173, 174, 178));
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        // A polite live region makes accessibility services announce the text again when showError
        // replaces it.
        message.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        status.addView(message);

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(229, 160, 13)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(144), dp(3));
        progressParams.topMargin = dp(18);
        status.addView(progress, progressParams);
    }

    /**
     * Turns dp into pixels with the display density, rounded to the nearest pixel: at density 1.5,
     * dp(3) is 4.5 and rounds to 5, and at density 2.0, dp(18) is 36.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * messageId is a string resource id. The progress bar is removed, the text turns
     * white and the column moves up by 5dp to make room for the button row. Focus then goes to the
     * retry button so a remote's centre key hits it first.
     */
    void showError(int messageId, Runnable retry, Runnable serverSettings) {
        progress.setVisibility(GONE);
        message.setText(messageId);
        message.setTextColor(Color.WHITE);
        status.setTranslationY(dp(145));

        LinearLayout actions = new LinearLayout(getContext());
        actions.setGravity(Gravity.CENTER);
        Button retryButton = action(R.string.launch_retry, retry);
        Button serverButton = action(R.string.launch_server, serverSettings);
        actions.addView(retryButton);
        LinearLayout.LayoutParams serverParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        serverParams.leftMargin = dp(12);
        actions.addView(serverButton, serverParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(14);
        status.addView(actions, actionParams);
        retryButton.requestFocus();
    }

    /**
     * Builds one action button whose click runs the callback and whose background is rebuilt by
     * styleButton on every focus change.
     */
    private Button action(int label, Runnable callback) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setPadding(dp(18), dp(8), dp(18), dp(8));
        button.setOnClickListener(v -> callback.run());
        button.setOnFocusChangeListener((v, focused) -> styleButton(button, focused));
        // Applied once by hand because the focus listener only fires on a change, so a button that
        // never gets focus would otherwise keep the platform's default look.
        styleButton(button, false);
        return button;
    }

    /**
     * Makes a fresh rounded background on each call. Focused buttons get amber with black text and
     * unfocused ones dark grey with white text.
     */
    private void styleButton(Button button, boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(focused ? Color.rgb(229, 160, 13) : Color.rgb(38, 44, 54));
        background.setCornerRadius(dp(8));
        button.setBackground(background);
        button.setTextColor(focused ? Color.BLACK : Color.WHITE);
    }
}
