// Stand-in for the AppMsg library (the served 1.2.0 lacks STYLE_INFO_STICKY and the four-argument makeText): only the members this app calls.
package com.devspark.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A coloured message bar shown at the top of an activity's content. It removes itself after a few
 * seconds, unless its style is sticky; then it stays until cancel().
 */
public class AppMsg {

    private static final int LENGTH_STICKY = -1;

    public static final Style STYLE_ALERT = new Style(5000, Color.rgb(0xCC, 0x00, 0x00));
    public static final Style STYLE_INFO = new Style(3000, Color.rgb(0x33, 0xB5, 0xE5));
    public static final Style STYLE_INFO_STICKY = new Style(LENGTH_STICKY, Color.rgb(0x33, 0xB5, 0xE5));

    public static class Style {
        private final int duration;
        private final int background;

        Style(int duration, int background) {
            this.duration = duration;
            this.background = background;
        }
    }

    private final Activity activity;
    private final TextView view;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable remover = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    private AppMsg(Activity activity, CharSequence text, Style style, View.OnClickListener listener) {
        this.activity = activity;
        duration = style.duration;
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(style.background);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        if (listener != null) {
            view.setOnClickListener(listener);
        }
    }

    public static AppMsg makeText(Activity activity, CharSequence text, Style style) {
        return new AppMsg(activity, text, style, null);
    }

    public static AppMsg makeText(Activity activity, CharSequence text, Style style, View.OnClickListener listener) {
        return new AppMsg(activity, text, style, listener);
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        // Adds the bar straight into the activity's content frame, with no animation and no queue,
        // so two messages shown together overlap; the AppMsg library instead queues messages in
        // its manager and slides each one in and out in turn.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (duration != LENGTH_STICKY) {
            handler.postDelayed(remover, duration);
        }
    }

    public boolean isShowing() {
        return view.getParent() != null;
    }

    public void cancel() {
        handler.removeCallbacks(remover);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
