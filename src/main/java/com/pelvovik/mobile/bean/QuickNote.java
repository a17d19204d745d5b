/*
 * Holds one quick note decoded from JSON, and decodes lists of notes from JSON strings, using a
 * shared Gson instance. Gson fills the package-private fields by name, so the JSON keys must match
 * them exactly, including create_time and pic_count. The getters and setters only read and write
 * those fields. getCoverImgUrl builds the cover address from uid and cover through URLHelper.
 */
package com.pelvovik.mobile.bean;

import com.pelvovik.mobile.common.URLHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class QuickNote implements Serializable {
    /**
     * Static, so every call shares it and Java serialization of a note leaves it out.
     */
    private static Gson gson = new Gson();
    /**
     * Captures the generic list type at runtime, which QuickNote.class cannot express because of
     * erasure; convert2Notes needs it to get QuickNote elements rather than plain maps.
     */
    private static Type lt = new TypeToken<List<QuickNote>>() {
    }.getType();
    long id;
    long endTime;
    long uid;
    String title;
    long create_time;
    int pic_count;
    String cover;
    long startTime;

    /**
     * Null or empty input gives null, and malformed JSON makes Gson throw JsonSyntaxException.
     */
    public static QuickNote convert2Note(String note) {
        return gson.fromJson(note, QuickNote.class);
    }

    public static List<QuickNote> convert2Notes(String notes) {
        return gson.fromJson(notes, lt);
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public int getPic_count() {
        return pic_count;
    }

    public void setPic_count(int pic_count) {
        this.pic_count = pic_count;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getCoverImgUrl() {
        return URLHelper.getNoteImagePath(uid, cover);
    }

    @Override
    public String toString() {
        return "QuickNote{" +
                "uid=" + uid +
                ", id=" + id +
                ", endTime=" + endTime +
                ", title='" + title + '\'' +
                ", create_time=" + create_time +
                ", pic_count=" + pic_count +
                ", cover='" + cover + '\'' +
                ", startTime=" + startTime +
                '}';
    }
}
