/*
 * A reply to a thread, filled by Gson or by the constructor; toString gives its JSON form.
 */
package com.pelvovik.mobile.bean;

import com.google.gson.Gson;

/**
 *  帖子的回复
 *
 */
public class Reply {

	private static Gson gson = new Gson();

	long id;

	long gid;

	long tid;

	long uid;

	String unick;

	/**
	 * 0: a reply to the thread
	 */
	long to_uid;

	String to_unick;

	String content;

	/**
	 * One attachment, not a list as on ChatThread.
	 */
	Attach attach;

	/**
	 * seconds
	 */
	long create_time;

	public Reply() {
	}

	/**
	 * The boxed Long arguments are unboxed into long fields, so null for id, gid, tid or to_uid
	 * throws NullPointerException; uid and create_time are already primitive.
	 */
	public Reply(Long id, Long gid, Long tid, long uid, String unick, Long to_uid, String to_unick,
			String content, Attach attach, long create_time) {
		this.id = id;
		this.gid = gid;
		this.tid = tid;
		this.uid = uid;
		this.unick = unick;
		this.to_uid = to_uid;
		this.to_unick = to_unick;
		this.content = content;
		this.attach = attach;
		this.create_time = create_time;
	}

	public long getUid() {
		return uid;
	}

	public String getUnick() {
		return unick;
	}

	public void setUnick(String unick) {
		this.unick = unick;
	}

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public long getTo_uid() {
		return to_uid;
	}

	public void setTo_uid(long to_uid) {
		this.to_uid = to_uid;
	}

	public String getTo_unick() {
		return to_unick;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return gson.toJson(this);
	}
}
