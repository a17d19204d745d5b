/*
 * Shows one full-screen guide image and closes the activity when the image is tapped.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;

public class ImageGuideActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_img_guide);
        ImageView guideImage=(ImageView)findViewById(R.id.imageView);
        guideImage.setImageResource(R.drawable.jion_guide);


        guideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through AppManager rather than calling finish directly, so the app's own
                // activity tracking handles the close.
                AppManager.getAppManager().finishActivity(ImageGuideActivity.this);
            }
        });

    }
}
