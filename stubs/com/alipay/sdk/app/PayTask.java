// Stand-in for the Alipay SDK's PayTask; it does no outside work: every payment answers cancelled unless a test sets it.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile String result = "resultStatus={6001};memo={用户中途取消};result={}";

    public PayTask(Activity activity) {
    }

    public static void setResultForTest(String r) {
        result = r;
    }

    public String pay(String orderInfo) {
        return result;
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
