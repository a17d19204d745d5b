/*
 * A group thread that is both parsed from JSON by Gson and stored as an ActiveAndroid row in
 * ChatThreads. Only the @Column fields reach the database; attach and replies exist only on
 * objects built by Gson or the constructor, so a thread loaded from the table has them empty.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 *  圈子里的帖子
 *
 */
@Table(name = "ChatThreads")
public class ChatThread extends Model {

	private static Gson gson = new Gson();

	private static Type lt = new TypeToken<List<ChatThread>>() {
	}.getType();

	/**
	 * Parses a JSON array of threads; nothing is stored until save or saveOrUpdate is called on
	 * each one.
	 */
	public static List<ChatThread> convert2Threads(String threads) {
		return gson.fromJson(threads, lt);
	}

	/**
	 * Unique with REPLACE: one row per thread.
	 */
	@Column(name = "tid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	long tid;

	@Column(name = "gid")
	long gid;

	@Column(name = "uid")
	long uid;

	@Column(name = "unick")
	String unick;

	@Column(name = "content")
	String content;

	/**
	 * seconds
	 */
	@Column(name = "create_time")
	long create_time;

	@Column(name = "like_count")
	int like_count;

	@Column(name = "comment_count")
	int comment_count;

	/**
	 * 0: not liked by me
	 */
	@Column(name = "myLike")
	int myLike;

	/**
	 * Not a column; Gson fills it from the thread's JSON.
	 */
	List<Attach> attach = new ArrayList<Attach>();

	/**
	 * newest first
	 */
	List<Reply> replies = new ArrayList<Reply>();

	public ChatThread() {
	}

	/**
	 * The Long arguments are unboxed, so a null tid, gid or uid throws NullPointerException.
	 */
	public ChatThread(Long tid, Long gid, String content, List<Attach> attach, Long uid, String unick) {
		super();
		this.tid = tid;
		this.gid = gid;
		this.content = content;
		this.attach = attach;
		this.uid = uid;
		this.unick = unick;
		// Seconds since the epoch: 1400000000123 ms becomes 1400000000.
		this.create_time = System.currentTimeMillis() / 1000;
	}

	/**
	 * tid is unique with REPLACE, so save() updates the thread's row or inserts one.
	 */
	public void saveOrUpdate() {
		save();
	}

	public long getTid() {
		return tid;
	}

	public long getUid() {
		return uid;
	}

	public String getUnick() {
		return unick;
	}

	public String getContent() {
		return content;
	}

	public long getCreate_time() {
		return create_time;
	}

	public int getLike_count() {
		return like_count;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public int getComment_count() {
		return comment_count;
	}

	public void setComment_count(int comment_count) {
		this.comment_count = comment_count;
	}

	public int getMyLike() {
		return myLike;
	}

	public void setMyLike(int myLike) {
		this.myLike = myLike;
	}

	public List<Attach> getAttach() {
		return attach;
	}

	public List<Reply> getReplies() {
		return replies;
	}

	/**
	 * JSON form of the thread, including attach and replies.
	 */
	@Override
	public String toString() {
		return gson.toJson(this);
	}
}
