/*
 * Keeps a string setting that is edited in a dialog. The field and the button live as long as the
 * preference, and each time the dialog opens onCreateDialogView puts them in a fresh row.
 * onBindDialogView fills the field from value, and onDialogClosed saves the text through setValue
 * when the dialog is confirmed and the change listener accepts it. onSetInitialValue sets value at
 * start from storage or from the XML default.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A text setting whose dialog holds an input field and a button beside it. Both views are made
 * with the preference, so they can be set up before the dialog first opens.
 */
@SuppressWarnings("deprecation")
public class EditTextAndButtonPreference extends DialogPreference {
    private final EditText inputField;
    private final ImageButton button;
    private String value = null;

    public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputField = new EditText(context);
        inputField.setSingleLine(true);
        button = new ImageButton(context);
    }

    public EditText getInputField() {
        return inputField;
    }

    public ImageButton getButton() {
        return button;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        persistString(value);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        for (View v : new View[]{inputField, button}) {
            // The same views are reused on every opening, so they are first taken out of the
            // previous dialog's row; adding a view that still has a parent throws
            // IllegalStateException.
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        // Width 0 with weight 1 gives the field all the width the button leaves.
        layout.addView(inputField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(button);
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        inputField.setText(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String s = inputField.getText().toString();
        // A cancelled dialog, or a listener that returns false, leaves value and storage
        // unchanged.
        if (positiveResult && callChangeListener(s)) {
            setValue(s);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // getPersistedString falls back to the current value, which is null at first, when nothing
        // is stored.
        setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
    }
}
