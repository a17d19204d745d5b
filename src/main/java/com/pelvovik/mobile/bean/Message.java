/*
 * Persists push messages in the Messages table through ActiveAndroid, with one row per mid. parse
 * builds an unread Message from one JSON push so that it can be saved, and compareTo allows the
 * messages to be sorted by time.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.pelvovik.mobile.common.L;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  push消息
 *
 */
@Table(name = "Messages")
public class Message extends Model implements Serializable, Comparable {

	static Gson gson = new Gson();

	/**
	 * Unique with REPLACE: a second save with the same mid overwrites the whole row, including its
	 * read flag.
	 */
	@Column(name = "mid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	long mid;

	@Column(name = "push_type")
	int push_type;

	@Column(name = "time")
    long time;

	@Column(name = "msg")
	String msg;

	@Column(name = "read")
	boolean read;


	public Message() {
	}

	public Message(long mid, int push_type, long timestamp, String msg,
			boolean read) {
		super();
		this.mid = mid;
		this.push_type = push_type;
		this.time = timestamp;
		this.msg = msg;
		this.read = read;
	}

	/**
	 * Reads the keys mid, time, type and msg, and stores type as push_type. A missing key, or a
	 * numeric key holding text that is not a number, throws JSONException before any Message is
	 * returned. read is always set to false, and the elapsed milliseconds are logged.
	 */
	public static Message parse(String str) throws JSONException {
		long st = System.currentTimeMillis();
		JSONObject jo = new JSONObject(str);
		Message m = new Message();
		m.setMid(jo.getLong("mid"));
		m.setTime(jo.getLong("time"));
		m.setPush_type(jo.getInt("type"));
		m.setRead(false);
		m.setMsg(jo.getString("msg"));
		L.d("parse cost "+(System.currentTimeMillis()-st));
		return m;
	}

	public long getMid() {
		return mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}

	public int getPush_type() {
		return push_type;
	}

	public void setPush_type(int push_type) {
		this.push_type = push_type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	@Override
	public String toString() {
		return "Message{" + "mid='" + mid + '\'' + ", push_type=" + push_type
				+ ", time=" + time + ", msg='" + msg + '\'' + ", read=" + read
				+ '}';
	}

	/**
	 * Casts the argument to Message. Orders by time, older first.
	 */
	@Override
	public int compareTo(Object o) {
		return Long.compare(this.getTime(), ((Message) o).getTime());
	}
}
