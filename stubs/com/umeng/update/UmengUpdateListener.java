// Stand-in for the Umeng update SDK; it does no outside work: every check answers "no update".
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse response);
}
