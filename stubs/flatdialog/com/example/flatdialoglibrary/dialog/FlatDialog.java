/*
 * Stand-in for the FlatDialog library (com.example.flatdialoglibrary), which no registry here
 * serves. It holds only what MainActivity calls: a plain dialog with a title, a subtitle and one
 * button, with the button's text, colour and listener and the background colour.
 */
package com.example.flatdialoglibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FlatDialog extends Dialog {

    private final LinearLayout layout;
    private final TextView title;
    private final TextView subtitle;
    private final Button firstButton;

    public FlatDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        title = new TextView(context);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        subtitle = new TextView(context);
        subtitle.setPadding(0, padding / 2, 0, padding);
        firstButton = new Button(context);
        firstButton.setTextColor(Color.WHITE);
        layout.addView(title);
        layout.addView(subtitle);
        layout.addView(firstButton);
        setContentView(layout);
    }

    public FlatDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public FlatDialog setSubtitle(String text) {
        subtitle.setText(text);
        return this;
    }

    public FlatDialog setFirstButtonText(String text) {
        firstButton.setText(text);
        return this;
    }

    public FlatDialog setFirstButtonColor(int color) {
        firstButton.setBackgroundColor(color);
        return this;
    }

    public FlatDialog setBackgroundColor(int color) {
        layout.setBackgroundColor(color);
        return this;
    }

    public FlatDialog withFirstButtonListner(View.OnClickListener listener) {
        firstButton.setOnClickListener(listener);
        return this;
    }
}
