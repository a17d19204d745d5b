/*
 * A chat partner stored as an ActiveAndroid row in Users, one row per uid.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 *  聊天对象
 *
 */
@Table(name = "Users")
public class User extends Model {

	/**
	 * Unique with REPLACE: one row per user.
	 */
	@Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	long uid;

	@Column(name = "unick")
	String unick;

	public User() {
	}

	/**
	 * uid is unboxed, so a null uid throws NullPointerException.
	 */
	public User(Long uid, String unick) {
		super();
		this.uid = uid;
		this.unick = unick;
	}

	public String getUnick() {
		return unick;
	}

	@Override
	public String toString() {
		// Plain text, not JSON like the other beans.
		return "User{" + "uid=" + uid + ", unick='" + unick + '\'' + '}';
	}
}
