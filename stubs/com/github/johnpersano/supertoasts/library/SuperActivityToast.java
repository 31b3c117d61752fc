// Stand-in for SuperToasts 2.0 SuperActivityToast: hands the toast on to the design library's Snackbar on the activity's content view.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.view.View;

public class SuperActivityToast {

    public interface OnButtonClickListener {
        void onClick(View view, Parcelable token);
    }

    private final Activity activity;
    private String text = "";
    private String buttonText;
    private Parcelable token;
    private OnButtonClickListener onButtonClickListener;
    private int duration = Style.DURATION_LONG;

    private SuperActivityToast(Activity activity) {
        this.activity = activity;
    }

    /**
     * The context must be an Activity. The style and type are not kept: a Snackbar has one look,
     * and it shows its action button whenever a button text and listener are set.
     */
    public static SuperActivityToast create(Context context, Style style, int type) {
        return new SuperActivityToast((Activity) context);
    }

    public SuperActivityToast setText(String text) {
        this.text = text;
        return this;
    }

    public SuperActivityToast setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    /**
     * The tag names the listener for restoring it after a configuration change; a Snackbar is not
     * restored, so it is not kept.
     */
    public SuperActivityToast setOnButtonClickListener(String tag, Parcelable token, OnButtonClickListener listener) {
        this.token = token;
        this.onButtonClickListener = listener;
        return this;
    }

    /**
     * Milliseconds the toast stays up.
     */
    public SuperActivityToast setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * A Snackbar always slides in, so the animation style has no effect.
     */
    public SuperActivityToast setAnimations(int animations) {
        return this;
    }

    public void show() {
        View content = activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(content, text, duration);
        if (buttonText != null && onButtonClickListener != null) {
            final OnButtonClickListener listener = onButtonClickListener;
            final Parcelable buttonToken = token;
            snackbar.setAction(buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(view, buttonToken);
                }
            });
        }
        snackbar.show();
    }
}
