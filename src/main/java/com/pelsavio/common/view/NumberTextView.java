/*
 * A text view that adds no behaviour of its own. Each of its three constructors passes its
 * arguments unchanged to the matching AppCompatTextView constructor, so it acts exactly like that
 * widget.
 */
package com.pelsavio.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NumberTextView extends AppCompatTextView {


    public NumberTextView(Context context) {
        super(context);
    }

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
