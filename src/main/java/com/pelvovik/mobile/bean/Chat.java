/*
 * Keeps the latest message, sender name, unread count and update time for each uid2 as a row of
 * the Chats table through ActiveAndroid. The static Gson helpers build instances from JSON whose
 * keys match the Java field names. compareTo lets a list of chats be sorted by update_time.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 *  与其他人的最新的聊天记录…主要是用来展示最近的聊天列表
 *
 */
@Table(name = "Chats")
public class Chat extends Model implements Serializable, Comparable {

	private static Gson gson = new Gson();

	/**
	 * The type token keeps the element type List<Chat>, which erasure would otherwise drop, so
	 * Gson builds Chat objects instead of generic maps.
	 */
	private static Type lt = new TypeToken<List<Chat>>() {
	}.getType();

	public static Chat convert2Chat(String chat) {
		return gson.fromJson(chat, Chat.class);
	}

	public static List<Chat> convert2Chats(String chats) {
		return gson.fromJson(chats, lt);
	}

	public Chat() {
	}

	/**
	 * Arguments map onto differently named columns: unick goes to uname, unreadCount to
	 * unread_count, uid to uid2 and timestamp to update_time.
	 */
	public Chat(String msg, String unick, int unreadCount, long uid,
			long timestamp) {
		super();
		this.message = msg;
		this.uname = unick;
		this.unread_count = unreadCount;
		this.uid2 = uid;
		this.update_time = timestamp;
	}

	/**
	 * 最新聊天记录
	 */
	@Column(name = "message")
	String message;

	/**
	 * 聊天用户的名字
	 */
	@Column(name = "uname")
	String uname;

	@Column(name = "unread_count")
	int unread_count;

	/**
	 * Unique with REPLACE: saving a Chat whose uid2 already has a row replaces that row, so each
	 * uid2 keeps one entry.
	 */
	@Column(name = "uid2", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	long uid2;

	@Column(name = "update_time")
	long update_time;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public int getUnread_count() {
		return unread_count;
	}

	public void setUnread_count(int unread_count) {
		this.unread_count = unread_count;
	}

	public long getUid2() {
		return uid2;
	}

	public void setUid2(long uid2) {
		this.uid2 = uid2;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(long timestamp) {
		this.update_time = timestamp;
	}

	@Override
	public String toString() {
		return "Chat{" + "message='" + message + '\'' + ", uname='" + uname
				+ '\'' + ", unread_count=" + unread_count + ", uid2=" + uid2
				+ ", update_time=" + update_time + '}';
	}

	/**
	 * Casts the argument to Chat, so a different type throws ClassCastException. Orders by
	 * update_time, older first.
	 */
	@Override
	public int compareTo(Object o) {
		return Long.compare(getUpdate_time(), ((Chat) o).getUpdate_time());
	}
}
