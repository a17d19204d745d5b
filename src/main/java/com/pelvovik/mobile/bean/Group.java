/*
 * A group, parsed from JSON by Gson and stored as an ActiveAndroid row in Groups, keyed uniquely
 * by gid. The member list is kept as JSON text in the memberSS column: members() parses it on each
 * call, isMember scans it, and join appends the current user, rewrites the text and saves the row.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.pelvovik.mobile.AppContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 *  圈子
 *
 */
@Table(name = "Groups")
public class Group extends Model {

	private static Gson gson = new Gson();

	private static Type lt = new TypeToken<List<Group>>() {
	}.getType();

	private static Type mlt = new TypeToken<List<Member>>() {
	}.getType();

	/**
	 * Parses one group object; convert2Groups below expects an array.
	 */
	public static Group convert2Group(String group) {
		return gson.fromJson(group, Group.class);
	}

	public static List<Group> convert2Groups(String groups) {
		return gson.fromJson(groups, lt);
	}

	/**
	 * Every row of the Groups table, in the order the query returns them.
	 */
	public static List<Group> findAllGroups() {
		return new Select().from(Group.class).execute();
	}

	/**
	 * Unique with REPLACE: saving a group again overwrites its row.
	 */
	@Column(name = "gid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	Long gid;

	/**
	 * 圈主
	 */
	@Column(name = "uid")
	long uid;

	@Column(name = "name")
	String name;

	@Column(name = "brief")
	String brief;

	@Column(name = "logo")
	String logo;

	@Column(name = "type")
	int type;

	@Column(name = "auth_type")
	int auth_type;

	@Column(name = "member_count")
	int member_count;

	@Column(name = "latest_thread_content")
	String latest_thread_content;

	@Column(name = "activity")
	String activity;

	/**
	 * JSON array of Member
	 */
	@Column(name = "memberSS")
	public String memberSS;

	public Group() {
	}

	/**
	 * Gson returns null for a null or empty memberSS, so a group without members yields a new
	 * empty list rather than null.
	 */
	private List<Member> members() {
		List<Member> ms = gson.fromJson(memberSS, mlt);
		return ms == null ? new ArrayList<Member>() : ms;
	}

	/**
	 * Linear scan over a freshly parsed list; false when memberSS holds no entries.
	 */
	public boolean isMember(long uid) {
		for (Member m : members()) {
			if (m.uid == uid)
				return true;
		}
		return false;
	}

	/**
	 * Adds the current user to memberSS and saves the group.
	 */
	public void join() {
		// There is no duplicate check: joining twice lists the user twice.
		List<Member> ms = members();
		ms.add(new Member(AppContext.getUid(), AppContext.getUnick()));
		memberSS = gson.toJson(ms);
		// save() writes every column, so any unsaved edits to name or brief are stored along with
		// the new member list.
		save();
	}

	public Long getGid() {
		return gid;
	}

	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getLogo() {
		return logo;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAuth_type() {
		return auth_type;
	}

	public void setAuth_type(int auth_type) {
		this.auth_type = auth_type;
	}

	public int getMember_count() {
		return member_count;
	}

	public String getLatest_thread_content() {
		return latest_thread_content;
	}

	public String getActivity() {
		return activity;
	}

	@Override
	public String toString() {
		return gson.toJson(this);
	}
}
