package com.pelvovik.mobile.common;

public class Constants {
	public static final String SHARE_TITLE = "share_title";
	public static final String SHARE_BRIEF = "share_brief";

	/** ChatMsg.direction: sent by me / received. */
	public static final int CHAT_DIRECTION_FORWARD = 0;
	public static final int CHAT_DIRECTION_BACKWARD = 1;

	public static final int TRAVLE_NOTE_TYPE_QUICK = 2;

	public static final int OWNER_CERT_STATE_SUC = 2;

	/** Group join policy (auth_type); AUDIT_SEND marks a join request waiting for audit. */
	public static final Integer GROUP_AUTH_TYPE_EVERYONE = 0;
	public static final Integer GROUP_AUTH_TYPE_AUDIT = 1;
	public static final Integer GROUP_AUTH_TYPE_AUDIT_SEND = 2;

	public enum PRODUCT_TYPE {
		TRAVEL(1), FLIGHT(2), LODGE(3);

		public final int type;

		PRODUCT_TYPE(int type) {
			this.type = type;
		}
	}
}
