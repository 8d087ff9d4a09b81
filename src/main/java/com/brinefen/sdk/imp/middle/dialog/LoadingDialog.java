/*
 * Builds its whole view in code when first created: a vertical, centered LinearLayout on a rounded
 * translucent-black GradientDrawable holds an indeterminate ProgressBar above a white TextView.
 * The window's own background is made transparent so only the rounded box shows. The text is fixed
 * at construction and read only in onCreate.
 */
package com.brinefen.sdk.imp.middle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Busy indicator shown while a request runs: a spinner above the text on a dark rounded box. An
 * empty text shows the spinner alone. A tap outside does not close it; the back key does.
 */
public class LoadingDialog extends Dialog {
    private String text;

    public LoadingDialog(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView adds content, since Android
        // rejects feature requests made after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getContext();
        // Sizes are given in dp and scaled by density; at density 2.0 this gives 32 px padding, a
        // 200 px minimum width and a 16 px corner radius.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumWidth((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        // Alpha 0xCC is 204 of 255, so the box is black at about 80% opacity.
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        // The 8 dp top padding keeps the text clear of the spinner.
        textView.setPadding(0, (int) (8 * density), 0, 0);
        textView.setText(text);
        // A null or empty text makes the view GONE, so it takes no space and the box wraps the
        // spinner alone, still at least 100 dp wide.
        if (text == null || text.length() == 0) {
            textView.setVisibility(View.GONE);
        }
        layout.addView(textView);

        setContentView(layout);
        // Without a transparent window background, the theme's dialog background would show around
        // the rounded box.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
    }
}
