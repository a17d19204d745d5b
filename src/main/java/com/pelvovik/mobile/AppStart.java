/*
 * Entry activity: logs its creation, launches the main screen with the splash flag set to true,
 * then asks the app manager to finish itself.
 */
package com.pelvovik.mobile;

import android.os.Bundle;

import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.UIHelper;

public class AppStart extends BaseActivity {

  private static final String TAG = AppStart.class.getName();

  @Override public void onCreate(Bundle savedInstanceState) {
    L.d(TAG, "oncreate app start");
    super.onCreate(savedInstanceState);
    UIHelper.startMainWithSplash(this, true);
    AppManager.getAppManager().finishActivity(this);
  }
}
