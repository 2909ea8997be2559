package org.ralvanix.di.ui.view.checkbox;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * CheckBox that reports every change of its state to one {@link OnCheckChangeListener}.
 */
public class DiCheckBox extends AppCompatCheckBox {

    private OnCheckChangeListener onCheckChangeListener;

    public DiCheckBox(Context context) {
        this(context, null);
    }

    public DiCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public DiCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onCheckChangeListener != null) {
                onCheckChangeListener.onCheckChange(isChecked);
            }
        });
    }

    public boolean isCheck() {
        return isChecked();
    }

    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        this.onCheckChangeListener = listener;
    }

    public interface OnCheckChangeListener {
        void onCheckChange(boolean allCheck);
    }
}
