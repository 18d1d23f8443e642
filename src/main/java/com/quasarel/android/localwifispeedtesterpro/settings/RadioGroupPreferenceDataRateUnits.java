/*
 * A dialog preference that saves the label text of the checked radio button as a string setting.
 * onCreateDialogView inflates the data-rate layout and keeps its radio group, then
 * onBindDialogView checks the button whose label equals the saved value. After a positive close
 * that the change listener accepts, onDialogClosed writes the checked label back. The group must
 * be stored before the other two methods run, since both read it.
 */
package com.quasarel.android.localwifispeedtesterpro.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quasarel.android.localwifispeedtesterpro.R;

public class RadioGroupPreferenceDataRateUnits extends DialogPreference {

    private RadioGroup radioGroup;

    public RadioGroupPreferenceDataRateUnits(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.radio_group_data_rate_units);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // With nothing saved, "radioMbit" is compared to the labels; if no label equals it, no
        // button starts checked.
        String savedString = getPersistedString("radioMbit");
        selectRadioButton(savedString); // Pre-select current value
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        radioGroup = (RadioGroup) view.findViewById(R.id.dataRateUnitsPref_radioGroup);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A cancelled dialog, or one whose preference does not persist, leaves the stored value
        // unchanged.
        if (positiveResult && shouldPersist()) {
            String value = getSelectedValue();
            // A change listener returning false vetoes the save.
            if (callChangeListener(value)) {
                persistString(value);
            }
        }
    }

    private String getSelectedValue() {
        int radioButtonId = radioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton) radioGroup
                .findViewById(radioButtonId);

        // What gets stored is the button's visible text, so the saved value follows the labels in
        // the layout.
        return radioButton.getText().toString();
    }

    private void selectRadioButton(String value) {
        View radioButton;
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioButton = radioGroup.getChildAt(i);
            if (radioButton instanceof RadioButton) {
                // Children that are not radio buttons are skipped.
                if (((RadioButton) radioButton).getText().equals(value)) {
                    ((RadioButton) radioButton).setChecked(true);
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
}
