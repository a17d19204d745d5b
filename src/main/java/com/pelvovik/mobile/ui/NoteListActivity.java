/*
 * Shows the signed-in user's travel notes as a paged list and lets the user open, pick or delete
 * one. Pages are requested with an offset and size, and a new page is requested when scrolling
 * stops at the last row, until the server's total count is reached. In select mode a tapped note
 * goes back to the caller as the activity result; otherwise it opens in a web view. A long press
 * opens a bottom popup that deletes the note on the server and then from the adapter.
 */
package com.pelvovik.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.NoteAdapter;
import com.pelvovik.mobile.bean.Note;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的游记界面，可作为选择游记选择界面，角色转化
 */
public class NoteListActivity extends BaseActivity {
    ListView noteList;
    NoteAdapter noteAdapter;
    View loadingView, noteEmpty;
    String TAG = NoteListActivity.class.getName();
    /**
     * Paging offset sent with each request; it grows by limit each time the user scrolls to the
     * bottom, so it goes 0, 10, 20 with the default size.
     */
    long start = 0;
    int limit = 10;
    /**
     * True only when started with the select-note action; it changes item taps from opening a note
     * to returning it as the result.
     */
    boolean isSelect = false;
    /**
     * Backing list handed to the adapter; after a delete, its size decides whether the empty view
     * is shown.
     */
    List<Note> data = new LinkedList<Note>();
    /**
     * Has no message handling; it is used only to post the delayed album scan on the thread that
     * created the activity.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Set once a response shows that loaded rows reach totalCount; after that, getNotes and
     * bottom-of-list scrolling send no more requests.
     */
    private boolean isAllLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_notes);
        setExitButton(new CallBack() {
            @Override
            public void call() {
                AppManager.getAppManager().finishActivity(NoteListActivity.this);
            }
        });
        findViewById(R.id.writeNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.goQuickNote(NoteListActivity.this);
            }
        });
        // The intent action picks the mode: the select-note action sets select mode and its title,
        // and any other action opens the plain list.
        if ("com.pelvovik.mobile.selectNote".equals(getIntent().getAction())) {
            setTitle("选择游记");
            isSelect = true;
        } else {
            setTitle("我的游记");
        }

        // Closes the quick-note writing, preview and share screens if they are still open, so they
        // are not left behind this list.
        AppManager.getAppManager().finishActivity(ShareNoteActivity.class);
        AppManager.getAppManager().finishActivity(PreviewQuickNoteActivity.class);
        AppManager.getAppManager().finishActivity(WriteQuickNoteActivity.class);
        AppManager.getAppManager().finishOlderActivity(this);
        noteList = (ListView) findViewById(R.id.noteList);
        loadingView = LayoutInflater.from(this).inflate(R.layout.view_loading, null);
        noteAdapter = new NoteAdapter(this, data);
        noteEmpty = findViewById(R.id.noteEmpty);
        // Hidden until a response reports totalCount 0 or a delete leaves data empty.
        noteEmpty.setVisibility(View.GONE);
        noteEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.goQuickNote(NoteListActivity.this);
            }
        });

        noteList.setAdapter(noteAdapter);
        noteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:// SCROLL_STATE_IDLE,滑动结束
                        //滑到底部？
                        if (view.getLastVisiblePosition() == view.getCount() - 1 && !isAllLoad) {
                            // The offset moves before the request, so with limit 10 the second
                            // page is requested at start 10.
                            start = start + limit;
                            getNotes();
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    Note note = (Note) noteAdapter.getItem(position);
                    L.d(TAG, "note " + note);
                    if (note != null) {
                        // In select mode the chosen note goes back under the same key as the
                        // select action string, and the list closes.
                        if (isSelect) {
                            Intent intent = new Intent();
                            intent.putExtra("com.pelvovik.mobile.selectNote", note);
                            setResult(RESULT_OK, intent);
                            AppManager.getAppManager().finishActivity(NoteListActivity.this);
                        } else {
                            // Outside select mode, the note's page opens in a web view, built from
                            // its id.
                            UIHelper.startWebView(NoteListActivity.this, URLHelper.getQuickNote(note.getId(), false));
                        }
                    }
                }
            }
        });
        noteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter row id, which is what deleteNote sends to the server as the
                // note id.
                showPopwindow(id);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        // The album scan and persist runs two seconds after creation, on the handler's thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlbumListActivity.scanAllandPersist();
            }
        }, 2000);
        // The first page is requested at offset 0.
        getNotes();
    }

    /**
     * Reuses the save-image popup layout, relabels its main button as delete, and shows it full
     * width at the bottom of the list.
     */
    private void showPopwindow(long id) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pView = inflater.inflate(R.layout.view_save_img, null);
        final PopupWindow window = new PopupWindow(pView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, together with the background drawable, lets the back key and outside
        // touches dismiss the popup.
        window.setFocusable(true);
        final ColorDrawable color = new ColorDrawable(0xb0000000);
        window.setBackgroundDrawable(color);
        window.setAnimationStyle(R.style.DialogBottom);
        window.showAtLocation(noteList, Gravity.BOTTOM, 0, 0);
        Button saveImg = (Button) pView.findViewById(R.id.saveImg);
        saveImg.setText("删除游记");
        saveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the delete request and then closes the popup without waiting for the
                // response.
                deleteNote(id);
                window.dismiss();
            }
        });
        pView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Removes a note on the server, and only on a success response removes it from the list too; a
     * parse error or network error leaves the list as it was and shows a toast.
     */
    private void deleteNote(final long nid) {
        mQueue.add(new StringRequest(Request.Method.POST, URLHelper.deleteNote(nid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jObject = new JSONObject(s);
                            // The login check must pass and the response code must equal the
                            // SUCCESS code; any other code shows the failure toast.
                            if (checkIsLogin(jObject, null) && BequCode.SUCCESS.code == jObject.getInt("code")) {
                                //更新删除的数据并刷新界面
                                noteAdapter.deleteNote(nid);
                                // When the last note is deleted, the empty view is shown so the
                                // user can start a new note.
                                if (data.size() == 0) {
                                    noteEmpty.setVisibility(View.VISIBLE);
                                }
                            } else {
                                T.showShort(NoteListActivity.this, "删除失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            T.showShort(NoteListActivity.this, "删除失败");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                T.showShort(NoteListActivity.this, "删除游记失败");
            }
        }));
    }

    /**
     * Fetches one page at the current start and limit and appends it to the adapter; it does
     * nothing once isAllLoad is set.
     */
    private void getNotes() {
        if (!isAllLoad) {
            mQueue.add(new StringRequest(Request.Method.POST, URLHelper.getPersonalNotes(start, limit),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject jObject = new JSONObject(s);
                                List<Note> notes = Note.convert2Notes(jObject.getJSONObject("results").getString("details"));
                                // A total of zero shows the clickable empty view and hides the
                                // separate write button.
                                if (jObject.getInt("totalCount") == 0) {
                                    noteEmpty.setVisibility(View.VISIBLE);
                                    findViewById(R.id.writeNote).setVisibility(View.GONE);
                                }
                                // Example: 10 rows shown, 5 received and totalCount 15 gives 15 >=
                                // 15, so this is the last page.
                                if ((noteAdapter.getCount() + notes.size()) >= jObject.getInt("totalCount")) {
                                    isAllLoad = true;
                                }
                                noteAdapter.addNotes(notes);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                T.showShort(NoteListActivity.this, "获取游记失败");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    T.showShort(NoteListActivity.this, "获取游记失败");
                }
            }));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity is also passed to AppManager's finishActivity when it is destroyed.
        AppManager.getAppManager().finishActivity(this);
    }
}
