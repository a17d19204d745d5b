/*
 * Stores a push as a row of the PushMsgs table through ActiveAndroid. The message body is kept as
 * raw protobuf bytes alongside the uid, message id, type, time and read flag. setMsg stores the
 * bytes, and getMsg decodes them into a PushMessage.PushMsg each time it is called.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.pelvovik.common.buf.PushMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;

/**
 *  push消息
 *
 */
@Table(name = "PushMsgs")
public class PushMsg extends Model implements Serializable {

	@Column(name = "uid")
	long uid;

	/**
	 * Unique with REPLACE: saving another PushMsg with the same msg_id overwrites the existing
	 * row.
	 */
	@Column(name = "msg_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	String msg_id;

	@Column(name = "push_type")
	int push_type;

	@Column(name = "time")
	long time;

	@Column(name = "msg")
	byte[] msg;

	@Column(name = "read")
	boolean read;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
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

	public void setTime(long timestamp) {
		this.time = timestamp;
	}

	/**
	 * Parses on every call instead of caching the result. Invalid bytes print a stack trace and
	 * return null, so callers have to check for null.
	 */
	public PushMessage.PushMsg getMsg() {
		PushMessage.PushMsg m = null;
		try {
			m = PushMessage.PushMsg.parseFrom(msg);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return m;
	}

	public void setMsg(byte[] msg) {
		this.msg = msg;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

}
