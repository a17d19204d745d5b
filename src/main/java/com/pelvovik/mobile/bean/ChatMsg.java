/*
 * Stores single chat messages in the ChatMsgs table through ActiveAndroid and reads them back one
 * conversation at a time. Both findChatMsg queries filter on uid2, and both re-sort their results
 * by time ascending through compareTo, whatever order SQL used. The Gson helpers parse either one
 * message or a JSON array of messages.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * 聊天消息
 */
@Table(name = "ChatMsgs")
public class ChatMsg extends Model implements Serializable, Comparable {

	private static Gson gson = new Gson();

	/**
	 * The type token keeps List<ChatMsg> past erasure, so convert2ChatMsgs yields ChatMsg
	 * elements.
	 */
	private static Type lt = new TypeToken<List<ChatMsg>>() {
	}.getType();

	public static ChatMsg convert2ChatMsg(String json) {
		return gson.fromJson(json, ChatMsg.class);
	}

	public static List<ChatMsg> convert2ChatMsgs(String chatMsgs) {
		return gson.fromJson(chatMsgs, lt);
	}

	@Column(name = "uid")
	long uid;

	/**
	 * 聊天对象uid
	 */
	@Column(name = "uid2")
	long uid2;

	/**
	 * Unique with REPLACE: saving the same mid twice leaves a single row holding the later values.
	 */
	@Column(name = "mid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	Long mid;

	/**
	 * 时间
	 */
	@Column(name = "time")
	long time;

	/**
	 * 方向
	 */
	@Column(name = "direction")
	int direction;

	/**
	 * 内容
	 */
	@Column(name = "msg")
	String msg;

	public ChatMsg() {
	}

	public ChatMsg(long uid, long uid2, Long mid, long time, int direction,
			String msg) {
		super();
		this.uid = uid;
		this.uid2 = uid2;
		this.mid = mid;
		this.time = time;
		this.direction = direction;
		this.msg = msg;
	}

	/**
	 * Pages from the newest end. The SQL sorts by time descending, skips start rows and takes
	 * limit rows, and the page is then flipped to ascending order. For example, start 20 and limit
	 * 20 skip the 20 newest messages and return the next 20, oldest first.
	 */
	public static List<ChatMsg> findChatMsg(long uid2, long start,
			int limit) {
		List<ChatMsg> msgs = new Select().from(ChatMsg.class)
				.where("uid2=" + uid2).orderBy("time desc")
				.limit(start + "," + limit).execute();
		Collections.sort(msgs);
		return msgs;
	}

	/**
	 * Adds conditions on uid2 and on mid being greater than the given value, with no row limit.
	 * The id desc order from SQL is replaced by the sort by time that follows.
	 */
	public static List<ChatMsg> findChatMsg(long uid2, long mid) {
		List<ChatMsg> msgs = new Select().from(ChatMsg.class)
				.where("uid2=" + uid2).where("mid>" + mid).orderBy("id desc")
				.execute();
		Collections.sort(msgs);
		return msgs;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getUid2() {
		return uid2;
	}

	public void setUid2(long uid2) {
		this.uid2 = uid2;
	}

	public Long getMid() {
		return mid;
	}

	public void setMid(Long mid) {
		this.mid = mid;
	}

	/**
	 * Writes the mid column; it does not touch the row id that Model manages.
	 */
	public void setId(long id) {
		this.mid = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Casts the argument to ChatMsg. Orders by time, older first.
	 */
	@Override
	public int compareTo(Object another) {
		return Long.compare(time, ((ChatMsg) another).getTime());
	}

	@Override
	public String toString() {
		return "ChatMsg{" + "uid=" + uid + ", uid2=" + uid2 + ", mid=" + mid
				+ ", time=" + time + ", direction=" + direction + ", msg='"
				+ msg + '\'' + '}';
	}
}
