package com.pelvovik.mobile.bean;

import com.google.gson.Gson;

/**
 *  圈子成员，存在Group.memberSS里
 *
 */
public class Member {

	private static Gson gson = new Gson();

	long uid;

	String unick;

	public Member(Long uid, String unick) {
		this.uid = uid;
		this.unick = unick;
	}

	/**
	 * The member as a JSON object, e.g. {"uid":1,"unick":"a"}.
	 */
	@Override
	public String toString() {
		return gson.toJson(this);
	}
}
