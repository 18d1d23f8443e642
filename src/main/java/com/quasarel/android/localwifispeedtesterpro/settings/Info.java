/*
 * Shows the about screen: it inflates the layout, makes the support e-mail and project link texts
 * respond to taps, switches background and dialog styling when the saved theme is "dark", and
 * finally adjusts the root layout.
 */
package com.quasarel.android.localwifispeedtesterpro.settings;

import ui.LayoutUtils;
import utils.DialogUtils;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quasarel.android.localwifispeedtesterpro.MainFragmentActivity;
import com.quasarel.android.localwifispeedtesterpro.R;

/**
 * This class implements the AboutScreen.
 */
public class Info extends AppCompatActivity {
    /**
     * Assigned in onCreate before applyTheme and adjustLayout read it.
     */
    private LinearLayout rootLayout;

    /**
     * Add the applied theme
     *
     * @param appliedTheme name of the selected theme
     */
    private void applyTheme(String appliedTheme) {
        // Only the exact value "dark" changes anything; any other theme name keeps the layout's
        // own styling.
        if (appliedTheme.equals("dark")) {
            rootLayout.setBackgroundResource(R.color.darkbuttongray);

            DialogUtils.applyDarkTheme(rootLayout, this);
        }
    }

    /**
     * Initialize the AboutScreen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the content view.
        setContentView(R.layout.about_screen);

        MainFragmentActivity.configureActivity(Info.this);

        // Make the links clickable
        TextView tv = (TextView) findViewById(R.id.support_email_address);
        // LinkMovementMethod makes link spans in the text react to taps instead of showing as
        // inert text.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv = (TextView) findViewById(R.id.github_address);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // Must be looked up before applyTheme runs, since applyTheme uses this field.
        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);

        // Applying theme
        applyTheme(DialogUtils.getSelectedTheme(this));

        LayoutUtils.adjustLayout(rootLayout);
    }
}
