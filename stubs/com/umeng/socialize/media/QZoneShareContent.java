// Stand-in for the Umeng social SDK; it does no outside work: sign-ins report cancelled, shares report not sent.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
