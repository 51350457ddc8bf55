package com.oppo.activation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Tells the owner what activation from Settings is missing: a SIM card, a network, or both. */
public class SIMAndNetworkActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = "";
        if (!Utils.getSIMState(this)) {
            text += getString(R.string.noSimCard) + "\n";
        }
        if (!Utils.getNetType(this)) {
            text += getString(R.string.noNetwork);
        }
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(text);
        setContentView(view);
    }
}
