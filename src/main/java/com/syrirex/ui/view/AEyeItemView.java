/*
 * A settings or form row built entirely in code. It holds a title TextView, an EditText value that
 * fills the remaining width, and an arrow ImageView, all configured from XML attributes. Editable
 * rows report user edits to OnValueChangedListener with the old and new text, tracked through
 * lastValue. setValue raises settingValue around its own setText, so programmatic changes are not
 * reported. Read-only rows make the EditText unfocusable and unclickable so taps land on the row,
 * and performClick refuses them while valueClickable is false. The arrow is visible only when both
 * showRightIndicator and valueClickable are true.
 */
package com.syrirex.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrirex.R;

/**
 * A form or settings row: a title on the left, a value on the right and an optional right arrow.
 * The value is editable in place when android:editable is true (e.g. the name row); otherwise a
 * tap anywhere on the row goes to the row's click listener.
 */
public class AEyeItemView extends LinearLayout {

    /**
     * Called after the user changed an editable value.
     */
    public interface OnValueChangedListener {
        void onValueChanged(String oldValue, String newValue);
    }

    private final TextView titleView;
    private final EditText valueView;
    private final ImageView rightIndicator;
    /**
     * Fixed at construction from android:editable. It decides whether the TextWatcher is installed
     * and whether setValueClickable toggles the EditText.
     */
    private final boolean editable;
    private boolean valueClickable = true;
    private boolean showRightIndicator;
    /**
     * True only for the duration of setValue, so the synchronous afterTextChanged call it triggers
     * skips the listener.
     */
    private boolean settingValue = false;
    /**
     * The text as it was before the latest change. afterTextChanged reports it as the old value
     * and then replaces it.
     */
    private String lastValue = "";
    private OnValueChangedListener onValueChangedListener;

    public AEyeItemView(Context context) {
        this(context, null);
    }

    public AEyeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AEyeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(16);
        setPadding(padding, dp(14), padding, dp(14));
        setBackgroundColor(Color.WHITE);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AEyeItemView, defStyleAttr, 0);
        CharSequence title = a.getText(R.styleable.AEyeItemView_android_title);
        CharSequence value = a.getText(R.styleable.AEyeItemView_android_text);
        CharSequence hint = a.getText(R.styleable.AEyeItemView_android_hint);
        editable = a.getBoolean(R.styleable.AEyeItemView_android_editable, false);
        // The arrow defaults to the opposite of editable: read-only rows get an arrow and editable
        // ones do not, unless the attribute says otherwise.
        showRightIndicator = a.getBoolean(R.styleable.AEyeItemView_showRightIndicator, !editable);
        // Every attribute has been read by this point; the TypedArray must not be touched after
        // recycle.
        a.recycle();

        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setText(title);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        valueView = new EditText(context);
        valueView.setBackground(null);
        valueView.setPadding(dp(8), 0, dp(8), 0);
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueView.setTextColor(Color.parseColor("#888888"));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setHint(hint);
        // Without android:text, lastValue stays "", so the first user edit reports "" as the old
        // value.
        if (value != null) {
            lastValue = value.toString();
            valueView.setText(lastValue);
        }
        if (editable) {
            valueView.setInputType(InputType.TYPE_CLASS_TEXT);
            valueView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, after setValue("Tom") the user types "y": oldValue is "Tom" and
                    // newValue is "Tomy". lastValue is updated even when the listener is skipped,
                    // so the next user edit compares against the programmatic value.
                    String newValue = s.toString();
                    String oldValue = lastValue;
                    lastValue = newValue;
                    // The equality check suppresses a report when the text is replaced by
                    // identical text.
                    if (!settingValue && onValueChangedListener != null && !newValue.equals(oldValue)) {
                        onValueChangedListener.onValueChanged(oldValue, newValue);
                    }
                }
            });
        } else {
            // A read-only value passes taps on to the row.
            valueView.setInputType(InputType.TYPE_NULL);
            valueView.setFocusable(false);
            valueView.setClickable(false);
            valueView.setLongClickable(false);
        }
        // Zero width with weight 1 lets the value take all the space between the title and the
        // 16dp arrow.
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        rightIndicator = new ImageView(context);
        rightIndicator.setImageResource(R.drawable.ic_arrow_right);
        rightIndicator.setColorFilter(Color.parseColor("#BBBBBB"), PorterDuff.Mode.SRC_IN);
        addView(rightIndicator, new LayoutParams(dp(16), dp(16)));
        // Applies the initial visibility, combining the attribute with valueClickable, which
        // starts as true.
        updateRightIndicator();
    }

    public String getValue() {
        return valueView.getText() == null ? "" : valueView.getText().toString();
    }

    public void setValue(String value) {
        // The TextWatcher runs inside setText, so the flag must be set before it and cleared after
        // it. Null is stored and shown as "".
        settingValue = true;
        lastValue = value == null ? "" : value;
        valueView.setText(lastValue);
        settingValue = false;
    }

    public void setShowRightIndicator(boolean show) {
        showRightIndicator = show;
        updateRightIndicator();
    }

    public boolean isValueClickable() {
        return valueClickable;
    }

    /**
     * False makes the row display-only: taps are ignored and the arrow is hidden.
     */
    public void setValueClickable(boolean clickable) {
        valueClickable = clickable;
        // Only editable rows need the EditText disabled; a read-only EditText is already
        // unclickable and hands taps to the row.
        if (editable) {
            valueView.setEnabled(clickable);
        }
        updateRightIndicator();
    }

    @Override
    public boolean performClick() {
        // Returning without calling super keeps the row's click listener from running.
        if (!valueClickable) {
            return false;
        }
        return super.performClick();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    /**
     * Puts the cursor into the value (editable rows) and shows the keyboard.
     */
    public void focusValue() {
        if (!editable) {
            return;
        }
        valueView.requestFocus();
        // Places the cursor after the last character so typing appends.
        valueView.setSelection(valueView.length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(valueView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void updateRightIndicator() {
        rightIndicator.setVisibility(showRightIndicator && valueClickable ? View.VISIBLE : View.GONE);
    }

    private int dp(float value) {
        // Converts density-independent pixels to rounded pixels; at density 2, dp(14) gives 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
