/*
 * Builds a coloured vertical bar 3 pixels wide and one channel item tall, tagged "teelBar" so it
 * can be found with findViewWithTag.
 */
package com.dorsafen.uk.jado.batchEpgViews;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class TeelBarView extends View {

    public TeelBarView(Context context, int channelItemHeight , String teelBarColour, float teelBarPosition) {
        super(context);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        this.setBackgroundColor(Color.parseColor(teelBarColour));
        this.layout(0, 0, 3, channelItemHeight);
        // A position of zero or less leaves X at its default.
        if (teelBarPosition > 0){
            this.setX(teelBarPosition);
        }
        this.setTag("teelBar");
    }

}
