/*
 * A full-screen choice screen that reports the user's pick to its caller through the activity
 * result, then closes. Tapping the exit item returns 10086, tapping log out returns 10010, and
 * tapping the surrounding layout returns RESULT_CANCELED.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvovik.mobile.R;

public class ExitPopupWindow extends Activity {

    String TAG = ExitPopupWindow.class.getSimpleName();
    private LinearLayout log_out, exit_app;
    private RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exit);

        // MATCH_PARENT for both dimensions, so the outer layout covers the screen and
        // catches taps outside the buttons.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        log_out = (LinearLayout) findViewById(R.id.log_out);
        exit_app = (LinearLayout) findViewById(R.id.exit_app);
        layout = (RelativeLayout) findViewById(R.id.pop_layout);

        layout.setOnClickListener(selectListener);
        log_out.setOnClickListener(selectListener);
        exit_app.setOnClickListener(selectListener);
    }

    /**
     * One listener serves the three registered views and dispatches on view id. The default branch
     * handles pop_layout, so tapping outside both items cancels.
     */
    View.OnClickListener selectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.exit_app:
                    setResult(10086);
                    finish();
                    break;
                case R.id.log_out:
                    setResult(10010);
                    finish();
                    break;
                default:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }

        }
    };

}
