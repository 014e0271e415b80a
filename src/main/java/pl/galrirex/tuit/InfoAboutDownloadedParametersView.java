/*
 * Shows a single banner over the activity's content, telling the user about downloaded parameters.
 * A static field holds the current banner. show() always removes any existing banner before
 * building a new one, so at most one is attached. The banner's buttons only send broadcasts, to
 * DownloadNewDataBroadcastReceiver or UseDataLaterBroadcastReceiver, and leave any action to those
 * receivers. isBlinkInfo reports the blink flag of the current banner, or false when none is
 * shown.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.galrirex.notification.DownloadNewDataBroadcastReceiver;
import pl.galrirex.notification.UseDataLaterBroadcastReceiver;

public class InfoAboutDownloadedParametersView {

    Activity activity;
    public View view;
    SharedPreferencesWithSubString pref;
    LinearLayout layoutContent;
    boolean isShowContent=false;
    boolean isBlink=false;

    /**
     * The current banner; it holds a reference to its Activity until hide() sets it to null.
     */
    static InfoAboutDownloadedParametersView msg;

    static public boolean isBlinkInfo() {
        if(msg!=null) {
            return msg.isBlink;
        }
        else return false;
    }

    static public void show(Activity activity, String button, String message, boolean isBlink) {
        // hide() clears msg first, so the null check below always builds a fresh view with the new
        // message.
        hide(false);

        if(msg==null) {
            msg=new InfoAboutDownloadedParametersView(activity, button, message, isBlink);
        }
        // addContentView adds the banner on top of the existing content, full width and as tall as
        // its content.
        activity.addContentView(msg.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if(msg!=null) {
            if(msg.view.getVisibility()!=View.VISIBLE) msg.view.setVisibility(View.VISIBLE);
        }
    }


    static public void hide(boolean animate) {

        if(msg!=null) {
            // Removes the view from its parent and drops the static reference, so isBlinkInfo
            // returns false afterwards.
            msg.view.setVisibility(View.GONE);
            ((ViewGroup) msg.view.getParent()).removeView(msg.view);
            msg=null;
        }
    }

    public InfoAboutDownloadedParametersView(final Activity activity, String button, String message, boolean isBlink) {

        this.activity=activity;
        pref=new SharedPreferencesWithSubString(activity);

        LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view=inflater.inflate(R.layout.info_about_downloaded_parameters_view, null);

        TextView message_text_view=(TextView)view.findViewById(R.id.textViewTitle);
        this.isBlink=isBlink;
        message_text_view.setText(message);
        // A TextView scrolls as a marquee only while it is selected, so long messages can scroll
        // across the banner.
        message_text_view.setSelected(true);

        int fontSize=0;
        // A non-numeric value or one of 0 or less keeps the layout's text size; a positive value
        // is applied in sp.
        try { fontSize=Integer.parseInt(pref.getString("ust_font_size_download_parameters_alert_text", "0")); } catch (Exception e) { /*empty*/ }
        if(fontSize>0) message_text_view.setTextSize(fontSize);

        ImageButton sync_button = (ImageButton) view.findViewById(R.id.buttonDownloadNewData);
        sync_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendBroadcast(new Intent(activity, DownloadNewDataBroadcastReceiver.class));
            }
        });

        if(isBlink){
            // The button's drawable must be an AnimationDrawable in the layout, or this cast
            // throws ClassCastException.
            AnimationDrawable animation = (AnimationDrawable) sync_button.getDrawable();
            animation.start();
        }

        ImageButton cancel_sync_button = (ImageButton) view.findViewById(R.id.imageButtonUseThisDataLater);
        cancel_sync_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendBroadcast(new Intent(activity, UseDataLaterBroadcastReceiver.class));
            }
        });
    }
}
