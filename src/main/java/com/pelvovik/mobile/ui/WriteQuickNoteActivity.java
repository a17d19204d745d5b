/*
 * Lets the user compose a note from a title, a start and end day, and an ordered list of text and
 * image items held as children of noteHolder. Each picked image gets its own row with a tag
 * overlay, and the row's upload runs on a single background thread, reporting back through a
 * Handler created for that row. genContent serializes the rows to a JSON array. saveNoteTemp
 * stores that array, the title and the time range through SPUtils under keys suffixed with the
 * user id, and restoreSavedNote rebuilds the screen from them in onCreate. The fields imgs,
 * appendIndex and firstMd5 are shared across these steps, and appendIndex must be set before the
 * photo picker returns, because onActivityResult inserts at that index.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.TagAdapter;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.common.DensityUtil;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.MD5Generator;
import com.pelvovik.mobile.common.SPUtils;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.TagView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteQuickNoteActivity extends BaseActivity {

    private String TAG = WriteQuickNoteActivity.class.getName();
    private TextView startDate;
    private TextView endDate;
    private LayoutInflater inflater;
    private LinearLayout noteHolder;
 
    private EditText noteTitle;
    private long gid;
    private LinearLayout addNotePhoto;
    private LinearLayout addNoteText;
    /**
     * Kind markers stored as the tag of each top-level noteHolder child and as the "type" field
     * written by genContent; genContent, restoreSavedNote and the delete action in showOpMenu
     * branch on them.
     */
    private int NOTE_IMAGE = 1;
    private int NOTE_TEXT = 2;

    private DisplayImageOptions options;
    /**
     * Position in noteHolder where the next image row is inserted. addNotePhoto and text
     * restoration increment it after each insert, so a multi-image pick keeps its order. The
     * add-photo button and the insert-picture menu set it before opening the picker.
     */
    private int appendIndex = 0;
    private MD5Generator md5Generator;
    /**
     * A single worker thread, so uploads queued by upload() run one at a time in submission order;
     * it is shut down in onDestroy.
     */
    ExecutorService service = Executors.newSingleThreadExecutor();
    private ScrollView scrollView;
    private InputMethodManager imm;
    /**
     * Fade played on a row's progress holder when its upload completes or when the image was
     * already uploaded.
     */
    private Animation disAnim;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        L.lp(AppContext.exePath, "writeQuickNote");

        setContentView(R.layout.act_quick_note);
        setTitle("快捷游记");

        // Preview needs a non-empty title and at least one image in imgs. It then refuses while
        // any row still shows its progress holder, and when start is after end. Only then does it
        // pass the title, the JSON content, the image paths, the day-widened range and the cover
        // MD5 on.
        setCancelButton("预览", new CallBack() {

            @Override
            public void call() {
                String title = noteTitle.getText().toString();
                if (StringUtils.isEmpty(title)) {
                    T.showShort(WriteQuickNoteActivity.this, "标题为空");
                    showIMM(noteTitle);
                    return;
                }
                if (imgs != null && imgs.size() != 0) {
                    String content = genContent();
                    if (imgs == null) {
                        imgs = new ArrayList<String>();
                    }

                    hideIMM(noteTitle);
                    
                    // Both bounds come from the epoch-millisecond tags on the date views, not from
                    // their text.
                    long st = getSt();

                    long et = getEt();

                    // The cover defaults to the MD5 of imgs.get(0) and is computed only while
                    // firstMd5 is still empty, so later previews reuse the first value.
                    if (StringUtils.isEmpty(firstMd5)) {
                        firstMd5 = md5Generator.generate(imgs.get(0));
                        L.d(TAG, "cover is" + firstMd5);
                        L.lp("cover",firstMd5);
                    }
                    for (String img : imgs) {
                        L.lp(img);
                    }
                    
                    // A visible progress holder means the row's upload is either running or has
                    // failed and is showing retry. Both states block preview.
                    for (int i = 0; i < noteHolder.getChildCount(); i++) {
                        View view = noteHolder.getChildAt(i);
                        View pb = view.findViewById(R.id.progressHolder);
                        if (pb != null && pb.getVisibility() == View.VISIBLE) {
                            T.showShort(WriteQuickNoteActivity.this, "请等待图片上传完毕");
                            return;
                        }
                    }
                    // The initial end tag is 10 s after the start tag, so a same-day range passes
                    // this check.
                    if (st > et) {

                        T.showShort(WriteQuickNoteActivity.this, "开始时间大于结束时间,请修改");
                        return;

                    }

                    // TimeUtil widens the range to the start of the first day and the end of the
                    // last day before it is handed over.
                    UIHelper.startPreviewQuickNote(WriteQuickNoteActivity.this, title, content, imgs, TimeUtil.startOfDay(
                            TimeUtil.parse2Second(st)), TimeUtil.endOfDay(TimeUtil.parse2Second(et)), firstMd5);


                } else {

                    T.showShort(WriteQuickNoteActivity.this, "游记总得有图片吧");

                }
            }
        });

        setExitButton(new CallBack() {

            @Override
            public void call() {
                onBackPressed();
            }
        });
        inflater = LayoutInflater.from(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        options = ImageUtil.getDisplayImageOptions();

        md5Generator = new MD5Generator();
        
        // Tapping the outer layout only dismisses the soft keyboard.
        LinearLayout ll = (LinearLayout) findViewById(R.id.LL);

        noteTitle = (EditText) findViewById(R.id.noteTitle);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        startDate = (TextView) findViewById(R.id.startDate);
        endDate = (TextView) findViewById(R.id.endDate);

        ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideIMM(v);
            }
        });

        Calendar calendar = getToday();

        int year = calendar.get(Calendar.YEAR);

        int month = calendar.get(Calendar.MONTH);

        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is zero-based, so a MONTH value of 0 is displayed as "1".
        String dateStr = year + "-" + (month + 1) + "-" + day;

        startDate.setText(dateStr);

        // The tag holds the value used by getSt, getEt and the draft; the text is only for
        // display.
        startDate.setTag(System.currentTimeMillis());

        startDate.setOnClickListener(dateClick);

        endDate.setText(dateStr);

        // The end starts 10 s after the start, so the pair satisfies st <= et and the end picker's
        // minimum (start minus 10 s) still allows today.
        endDate.setTag(System.currentTimeMillis() + 10 * 1000);

        endDate.setOnClickListener(dateClick);

        noteHolder = (LinearLayout) findViewById(R.id.noteHolder);

        addNotePhoto = (LinearLayout) findViewById(R.id.addNotePhoto);
        addNoteText = (LinearLayout) findViewById(R.id.addNoteText);

        addNoteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new text row is appended after all existing rows, and the keyboard is raised
                // on it.
                addTextItem(noteHolder.getChildCount());
            }
        });

        addNotePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideIMM(v);
                // Picked photos will be appended at the end of the list.
                appendIndex = noteHolder.getChildCount();
                UIHelper.showSelectMultiPhoto(WriteQuickNoteActivity.this, -1, true);

            }
        });
        disAnim = AnimationUtils.loadAnimation(this, R.anim.umeng_socialize_fade_out);
        showIMM(noteTitle);
        // Runs last because it writes into views that are looked up above.
        restoreSavedNote();
    }

    /**
     * Falls back to the current time when the tag is null.
     */
    private long getSt() {
        return startDate.getTag() != null ? (Long) startDate.getTag() : new Date().getTime();
    }

    private long getEt() {
        return endDate.getTag() != null ? (Long) endDate.getTag() : new Date().getTime();

    }

    /**
     * Shared by both date views; showDatePick tells them apart by view id.
     */
    private View.OnClickListener dateClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            L.d(TAG, "view id " + v);
            TextView tv = (TextView) v;
            showDatePick(tv);
        }
    };

    private void addTextItem(int pos) {
        addTextItem(pos, true, "");
    }

    /**
     * Inflates a text row, marks it NOTE_TEXT and inserts it at pos, which must lie between 0 and
     * the current child count. The row's menu icon opens showOpMenu anchored on its content area.
     */
    private void addTextItem(int pos, boolean showImm, String txt) {
        final View textView = LayoutInflater.from(this).inflate(R.layout.ad_note_text_item, null);

        textView.setTag(NOTE_TEXT);
        EditText text = (EditText) textView.findViewById(R.id.noteText);
        text.setText(txt);
        noteHolder.addView(textView, pos);
        if (showImm) {
            showIMM(text);
        }
        ImageView opNoteItem = (ImageView) textView.findViewById(R.id.opNoteItem);
        final LinearLayout content = (LinearLayout) textView.findViewById(R.id.content);

        opNoteItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOpMenu(textView, content);
            }
        });
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Returns the current moment; the pickers and default dates build on this.
     */
    private Calendar getToday() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Date date = new Date();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The dialog always opens on today, not on the date already shown in the view.
     */
    private void showDatePick(final TextView tv) {

        final Calendar calendar = getToday();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String d = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

                tv.setText(d);

                // calendar still carries the current time of day from getToday, so the stored tag
                // is the picked date at the moment's clock time.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                tv.setTag(calendar.getTimeInMillis());

                // Moving the start past the end pushes the end to the same date, 10 s later, so st
                // <= et still holds.
                if (tv.getId() == R.id.startDate) {

                    if ((Long) startDate.getTag() > (Long) endDate.getTag()) {
                        endDate.setText(d);
                        endDate.setTag(calendar.getTimeInMillis() + 10 * 1000);
                    }

                }

            }
        }, year, month, day);

        // The end picker cannot go earlier than the start. The 10 s margin keeps the start's own
        // day selectable, and if the start tag cannot be read, today is used as the minimum
        // instead.
        if (tv.getId() == R.id.endDate) {

            try {
                long sd = startDate.getTag() == null ? getToday().getTimeInMillis() : (Long) startDate.getTag();

                dpd.getDatePicker().setMinDate(sd - 10 * 1000);
            } catch (Exception e) {
                dpd.getDatePicker().setMinDate(getToday().getTimeInMillis() - 10 * 1000);
            }
        }

        dpd.show();
    }

    /**
     * Focus is requested first because showSoftInput acts on the view that receives input.
     */
    private void showIMM(View view) {
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard using the view's window token and drops focus so it does not reappear.
     */
    private void hideIMM(View view) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();

    }

    /**
     * Walks noteHolder in on-screen order and emits one JSON object per row. Image rows carry
     * type, geo (the location field's tag), geoDesc, md5 (from the image view's tag), the image
     * view's current pixel size w and h, and tags. Text rows carry type and txt. A JSONException
     * stops the walk, and whatever was built so far is returned. The call also flushes the log to
     * a file and clears the exe path.
     */
    private String genContent() {
        JSONArray content = new JSONArray();
        try {

            for (int i = 0; i < noteHolder.getChildCount(); i++) {
                View v = noteHolder.getChildAt(i);
                if (v.getTag().equals(NOTE_IMAGE)) {
                    JSONObject pic = new JSONObject();
                    EditText geoText = ((EditText) v.findViewById(R.id.noteLocation));
                    pic.put("type", NOTE_IMAGE);
                    pic.put("geo", geoText.getTag());
                    pic.put("geoDesc", geoText.getText().toString());
                    View pb = v.findViewById(R.id.progressHolder);
                    // The isUpload key is written only when the row's upload is still pending or
                    // failed. An absent key is read back as uploaded.
                    if (pb != null && pb.getVisibility() == View.VISIBLE) {
                        pic.put("isUpload", false);
                    }
                    String md5 = (String) v.findViewById(R.id.imageView).getTag();
                    pic.put("md5", md5);

                    ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                    pic.put("w", imageView.getWidth());
                    pic.put("h", imageView.getHeight());

                    ViewGroup tagHolder = (ViewGroup) (v.findViewById(R.id.tagsHolder));

                    JSONArray tags = new JSONArray();

                    for (int j = 0; j < tagHolder.getChildCount(); j++) {
                        v = tagHolder.getChildAt(j);
                        // Tag positions are stored as fractions of the holder size; for example, a
                        // TagView with left 200 in an 800 px wide holder gives l = 0.25.
                        int holderWidth = tagHolder.getWidth();
                        int holderHeight = tagHolder.getHeight();
                        if (v instanceof TagView) {
                            JSONObject tag = new JSONObject();
                            tag.put("txt", ((TagView) v).getTag());
                            tag.put("l", ((float) ((TagView) v).left / holderWidth));
                            tag.put("t", ((float) ((TagView) v).top / holderHeight));
                            tags.put(tag);

                        }
                    }
                    pic.put("tags", tags);
                    content.put(pic);
                } else if (v.getTag().equals(NOTE_TEXT)) {
                    JSONObject txt = new JSONObject();
                    txt.put("type", NOTE_TEXT);
                    txt.put("txt", ((EditText) v.findViewById(R.id.noteText)).getText().toString());
                    content.put(txt);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            L.lp("genContent fail", e.getLocalizedMessage());
        }
        L.lp("content ", content.toString());
        L.Log2File(AppContext.getAndClearExePath(), "noteLog");
        return content.toString();
    }

    /**
     * Writes the content JSON, the title and the range as "st_et" under three keys suffixed with
     * the user id. It is called on pause, on state save, after picking images, after deleting a
     * row and after deleting a tag.
     */
    public void saveNoteTemp() {
        L.lp("save temp note");
        SPUtils.put(AppContext.instance, "note_content" + AppContext.getUid(), genContent());
        SPUtils.put(AppContext.instance, "note_title" + AppContext.getUid(), noteTitle.getText().toString());
        SPUtils.put(AppContext.instance, "note_time" + AppContext.getUid(), getSt() + "_"
                + getEt());
    }

    /**
     * Static so other screens can drop the draft without an instance of this activity.
     */
    public static void clearSavedNote() {
        L.lp("clear saved note");
        SPUtils.remove(AppContext.instance, "note_content" + AppContext.getUid());
        SPUtils.remove(AppContext.instance, "note_title" + AppContext.getUid());
        SPUtils.remove(AppContext.instance, "note_time" + AppContext.getUid());
    }

    /**
     * Rebuilds the title, the range and then the rows from the draft. Each image row is looked up
     * in the Image table by its md5 to recover its file path. Each item has its own try, so one
     * bad entry is skipped and the rest are still restored.
     */
    private void restoreSavedNote() {
        String contentS = (String) (SPUtils.get(this, "note_content" + AppContext.getUid(), ""));
        String title = (String) (SPUtils.get(this, "note_title" + AppContext.getUid(), ""));
        String times = (String) (SPUtils.get(this, "note_time" + AppContext.getUid(), ""));
        L.lp("restore saved note", contentS, title, times);
        if (!StringUtils.isEmpty(title)) {
            noteTitle.setText(title);
        }
        if (!StringUtils.isEmpty(times)) {
            // The stored form is "st_et"; for example, "1000_11000" gives a start tag of 1000 and
            // an end tag of 11000.
            String[] ts = times.split("_");
            startDate.setTag(Long.parseLong(ts[0]));
            startDate.setText(TimeUtil.format2Day(Long.parseLong(ts[0])));
            endDate.setTag(Long.parseLong(ts[1]));
            endDate.setText(TimeUtil.format2Day(Long.parseLong(ts[1])));
        }

        if (!StringUtils.isEmpty(contentS)) {
            try {
                noteTitle.clearFocus();
                JSONArray content = new JSONArray(contentS);

                for (int i = 0; i < content.length(); i++) {
                    try {
                        JSONObject jo = content.getJSONObject(i);
                        if (jo.getInt("type") == NOTE_TEXT) {
                            // Text rows increment appendIndex here, just as addNotePhoto does for
                            // image rows, so mixed items come back in their saved order.
                            addTextItem(appendIndex++, false, jo.getString("txt"));
                        } else if (jo.getInt("type") == NOTE_IMAGE) {
                            L.d(TAG, "restore img " + jo.getString("md5"));
                            Image im = new Select().from(Image.class).where("md5Code = ?", jo.getString("md5"))
                                    .executeSingle();
                            String imgPath = im.getSrc();
                            JSONArray tags = jo.getJSONArray("tags");
                            boolean isUpload = true;
                            // Only an explicit false re-queues the upload in addNotePhoto.
                            // Otherwise the row is shown as already uploaded.
                            if (jo.has("isUpload")) {
                                isUpload = jo.getBoolean("isUpload");
                            }
                            addNotePhoto(imgPath, tags, jo.getString("geoDesc"), isUpload);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the path in imgs and builds an image row with a tag autocomplete, a menu, a per-row
     * upload handler and a retry button. The row is inserted at appendIndex, which is then
     * incremented. The image's MD5 is stored on the image view's tag, where genContent and the
     * delete action read it. Finally the upload is started, or the row is marked as done.
     */
    private void addNotePhoto(final String imgPath, final JSONArray tagArray, String desc, boolean isUpload) {
        L.d(TAG, "path is : " + imgPath + " tags " + tagArray + " desc " + desc);

        imgs.add(imgPath);

        final View imageHolder = inflater.inflate(R.layout.ad_note_image_item, null);
        final LinearLayout content = (LinearLayout) imageHolder.findViewById(R.id.content);
        final AutoCompleteTextView tagHead = (AutoCompleteTextView) imageHolder.findViewById(R.id.addTag);

        ImageView opNoteItem = (ImageView) imageHolder.findViewById(R.id.opNoteItem);
        opNoteItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOpMenu(imageHolder, content);
            }
        });

        // The adapter starts with an empty list; its contents come from TagAdapter.
        LinkedList<String> tags = new LinkedList<String>();
        final TagAdapter adapter = new TagAdapter(tags, this);

        tagHead.setAdapter(adapter);
        // Suggestions appear after one typed character.
        tagHead.setThreshold(1);
        tagHead.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        tagHead.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A chosen tag is placed 40 dp from the holder's top and left edges.
                int offset = DensityUtil.dip2px(WriteQuickNoteActivity.this, 40);
                addTag(imageHolder, (String) adapter.getItem(position), offset, offset);
                L.lp("addTag", adapter.getItem(position));
                tagHead.setText("");
                hideIMM(tagHead);

            }
        });

        final ProgressBar pb = (ProgressBar) imageHolder.findViewById(R.id.progress);
        final LinearLayout pHolder = (LinearLayout) imageHolder.findViewById(R.id.progressHolder);
        final TextView progressDesc = (TextView) imageHolder.findViewById(R.id.progressDesc);

        final Button retryBtn = (Button) imageHolder.findViewById(R.id.retryUpload);

        String md5 = md5Generator.generate(imgPath);

        L.lp("addImage", imgPath, "md5", md5);

        // Created on the UI thread, so the upload callbacks update this row's widgets on the main
        // thread. One code shows the bar with progress arg1. Another hides the bar and fades out
        // the whole holder, which clears the block in preview. The third hides the bar and text
        // and shows retry, leaving the holder visible.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2336:
                        pb.setProgress(msg.arg1);
                        pb.setVisibility(View.VISIBLE);
                        progressDesc.setText("上传中 ");
                        break;
                    case 547:
                        pb.setVisibility(View.GONE);
                        pHolder.startAnimation(disAnim);
                        pHolder.setVisibility(View.GONE);
                        break;
                    case -547:
                        progressDesc.setVisibility(View.GONE);
                        pb.setVisibility(View.GONE);
                        retryBtn.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

        };

        // Retry hides itself, restores the status text and queues the same file again with the
        // same handler and row.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                progressDesc.setVisibility(View.VISIBLE);
                upload(imgPath, handler, imageHolder);
            }
        });

        // Inserting before incrementing lets several picked images land one after another at the
        // chosen position.
        noteHolder.addView(imageHolder, appendIndex++);

        imageHolder.setTag(NOTE_IMAGE);
        ImageView imageView = ((ImageView) imageHolder.findViewById(R.id.imageView));
        imageView.setTag(md5);
        TextView noteLocation = ((TextView) imageHolder.findViewById(R.id.noteLocation));

        noteLocation.setText(desc);
        noteLocation.clearFocus();

        final ViewGroup tagHolder = (ViewGroup) imageHolder.findViewById(R.id.tagsHolder);

        ImageLoader.getInstance().displayImage("file://" + imgPath, imageView, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
                // The 100 ms delay gives the view time to get its width, which the height and tag
                // positions depend on.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the image's aspect ratio; for example, a view 1080 wide showing a
                        // 2000x1500 image gets height 1080*1500/2000 = 810.
                        int viewHeight = view.getWidth() * loadedImage.getHeight() / loadedImage.getWidth();
                        L.d(TAG, "noteHolder" + noteHolder.getWidth() + " * " + noteHolder.getHeight());
                        L.d(TAG, " width " + view.getWidth() + " img width " + loadedImage.getWidth() + " img height "
                                + loadedImage.getHeight() + " viewHeight " + viewHeight);

                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height = viewHeight;// 按图片宽高比设置imageview高度
                        view.setLayoutParams(params);

                        for (int i = 0; i < tagArray.length(); i++) {
                            try {
                                JSONObject t = tagArray.getJSONObject(i);
                                L.d(TAG, "tagHolder width " + tagHolder.getWidth() + " height " + tagHolder.getHeight());
                                // Converts the stored fractions back to pixels, for example 0.25
                                // of a 600 px tall holder gives top 150. addTag takes top before
                                // left.
                                int top = (int) (tagHolder.getHeight() * t.getDouble("t"));
                                int left = (int) (tagHolder.getWidth() * t.getDouble("l"));

                                addTag(imageHolder, t.getString("txt"), top, left);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 100);

            }
        });

        imageView.setOnClickListener(picOnclick);

        // New or unfinished images are uploaded. Already uploaded ones are marked as done at once.
        if (!isUpload) {
            upload(imgPath, handler, imageHolder);
        } else {
            handler.obtainMessage(547).sendToTarget();
        }
    }

    /**
     * On the worker thread, decodes the file, compresses it toward 150*1024 = 153600 bytes and
     * uploads it under /note/<uid>/<md5>. The returned Future is stored on the row under R.id.tag
     * so the delete action can cancel it. If decoding yields null, nothing is sent and the handler
     * gets no message.
     */
    private void upload(final String file, final Handler handler, final View view) {

        service.submit(new Runnable() {

            @Override
            public void run() {
                long st = System.currentTimeMillis();

                Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + file, options);
                if (bitmap != null) {
                    byte[] data = null;
                    String md5 = md5Generator.generate(file);
                    String path = "/note/" + AppContext.getUid() + "/" + md5;

                    data = ImageUtil.compressImg2Size(bitmap, 150 * 1024);

                    Future uploadTask = ImageUtil.uploadImg(path, data, handler);
                    view.setTag(R.id.tag, uploadTask);

                    L.d(TAG, "prepare img cost " + (System.currentTimeMillis() - st) + " file " + file + " path " + path);

                }
            }
        });

    }

    /**
     * Adds a draggable TagView to the row's tag holder. The layout params are read after addView,
     * because adding the view assigns them. The view's left and top fields are set as well, since
     * genContent reads those fields rather than the margins.
     */
    private void addTag(View v, String tag, int top, int left) {
        L.d(TAG, " view is " + v + " top " + top + " left " + left);
        TagView view = new TagView(this);
        view.setTagStr(tag);
        RelativeLayout holder = (RelativeLayout) v.findViewById(R.id.tagsHolder);
        view.setOnTouchListener(tagOntouchListener);
        view.setOnClickListener(tagOnclick);
        holder.addView(view);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        view.left = left;
        view.top = top;

        L.d(TAG, "layout " + view.top + " " + view.left);
        params.topMargin = top;
        params.leftMargin = left;

        view.setLayoutParams(params);
    }

    /**
     * Tapping the picture only logs its window position and hides the keyboard.
     */
    private View.OnClickListener picOnclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            L.d(TAG, "current view " + v + "position " + v.getWidth() + " " + v.getHeight());
            int[] position = new int[2];
            v.getLocationInWindow(position);
            L.d(TAG, "position " + position[0] + " " + position[1]);
            hideIMM(v);
        }
    };
    /**
     * Tapping a tag asks for confirmation, then removes the tag from its holder and saves the
     * draft.
     */
    private View.OnClickListener tagOnclick = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            AlertDialog dialog = new AlertDialog.Builder(WriteQuickNoteActivity.this)

                    .setTitle("确认删除此标签?").setPositiveButton("确认", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((ViewGroup) v.getParent()).removeView(v);
                            saveNoteTemp();
                            L.lp("removeTag");
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            dialog.show();

        }
    };

    /**
     * Holder and its size are captured on ACTION_DOWN so every move is clamped against the same
     * bounds.
     */
    RelativeLayout holder;
    int holderWidth;
    int holderHeight;
    /**
     * Drags a TagView inside its holder. The view is moved with layout() during the drag, and the
     * margins and left/top fields are committed on ACTION_UP only if a move happened.
     */
    private View.OnTouchListener tagOntouchListener = new View.OnTouchListener() {

        int lastX, lastY;
        int dx, dy;
        int l, b, r, t;

        boolean moved = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int action = event.getAction();
            L.i(TAG, "Touch:" + action);
            TagView v = (TagView) view;

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    // Stops the ScrollView from taking over vertical drags while a tag is held.
                    scrollView.requestDisallowInterceptTouchEvent(true);

                    moved = false;
                    lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                    lastY = (int) event.getRawY();
                    holder = (RelativeLayout) v.getParent();
                    holderWidth = holder.getWidth();
                    holderHeight = holder.getHeight();
                    L.d(TAG, "touch position " + lastX + " * " + lastY);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // The deltas are measured from the previous event and lastX/lastY are updated
                    // afterwards, so movement is incremental.
                    dx = (int) event.getRawX() - lastX;
                    dy = (int) event.getRawY() - lastY;

                    l = v.getLeft() + dx;
                    b = v.getBottom() + dy;
                    r = v.getRight() + dx;
                    t = v.getTop() + dy;
                    // 下面判断移动是否超出容器
                    if (l < 0) {
                        l = 0;
                        r = l + v.getWidth();
                    }
                    if (t < 0) {
                        t = 0;
                        b = t + v.getHeight();
                    }
                    if (r > holderWidth) {
                        r = holderWidth;
                        l = r - v.getWidth();
                    }
                    if (b > holderHeight) {
                        b = holderHeight;
                        t = b - v.getHeight();
                    }
                    v.layout(l, t, r, b);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();

                    L.d(TAG, "当前位置：" + l + "," + t + "," + r + "," + b);

                    moved = true;
                    v.postInvalidate();
                }
                    break;
                case MotionEvent.ACTION_UP: {

                    scrollView.requestDisallowInterceptTouchEvent(false);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    L.d(TAG, "layout " + v.top + " " + v.left);
                    // 只有拖动过才更新位置，单击时保持原位
                    if (moved) {
                        params.topMargin = t;
                        params.leftMargin = l;
                        v.setLayoutParams(params);
                        v.top = t;
                        v.left = l;
                    }
                }

                    break;
                default:
                    break;
            }
            // Returns false until a move happens, so a plain tap still reaches the click listener.
            // Once dragged, ACTION_UP is consumed and the delete dialog is not triggered.
            return moved;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        L.d(TAG, "on touch " + event);
        return super.onTouchEvent(event);
    }

    /**
     * Shows a popup the same size as the row's content, offset upward by its height so it covers
     * the row. Delete removes the row, drops its path from imgs, saves the draft and cancels a
     * pending upload. The insert actions set appendIndex to the row's index, so new items go
     * before it.
     */
    private void showOpMenu(final View item, final LinearLayout noteItem) {
        View opView = LayoutInflater.from(this).inflate(R.layout.view_note_item_op, null);
        final PopupWindow popupWindow = new PopupWindow(opView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setHeight(noteItem.getHeight());
        popupWindow.setWidth(noteItem.getWidth());
        popupWindow.showAsDropDown(noteItem, 0, -noteItem.getHeight());
        opView.findViewById(R.id.deleteItem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                noteHolder.removeView(item);
                if (NOTE_IMAGE == (Integer) item.getTag()) {
                    // remove list
                    String md5 = (String) (item.findViewById(R.id.imageView).getTag());
                    // The path is recovered through the Image table by md5, because imgs stores
                    // paths rather than rows; remove drops the first equal path.
                    Image im = new Select().from(Image.class).where("md5Code = ?", md5).executeSingle();
                    L.d(TAG, "delete " + im);
                    imgs.remove(im.getSrc());
                }
                saveNoteTemp();
                // cancel upload task;

                Future task = (Future) (item.getTag(R.id.tag));
                if (task != null) {
                    L.d(TAG, "canceled " + task.cancel(true));
                }
                popupWindow.dismiss();
            }
        });

        opView.findViewById(R.id.insertPic).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < noteHolder.getChildCount(); i++) {
                    if (noteHolder.getChildAt(i).equals(item))
                        appendIndex = i;
                }

                UIHelper.showSelectMultiPhoto(WriteQuickNoteActivity.this, -1, true);
                popupWindow.dismiss();
            }
        });
        opView.findViewById(R.id.insertText).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < noteHolder.getChildCount(); i++) {
                    if (noteHolder.getChildAt(i).equals(item))
                        appendIndex = i;
                }
                addTextItem(appendIndex);
                popupWindow.dismiss();
            }
        });

        opView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * A freshly picked image has no tags and an empty location, and is uploaded at once.
     */
    private void addNotePhoto(String imgPath) {
        addNotePhoto(imgPath, new JSONArray(), "", false);
    }

    /**
     * Paths in the order they were added, not the on-screen order; preview and the default cover
     * read them.
     */
    ArrayList<String> imgs = new ArrayList<String>();
    String firstMd5;
    
    /**
     * The picker returns paths in the "img" extra. The draft is saved after any result from that
     * request, including a cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CameraImplActivity.SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {// 选择图片
            L.d(TAG, "intent " + intent);
            if (Activity.RESULT_OK == resultCode) {
                if (intent != null) {
                    ArrayList<String> imgTemps = intent.getStringArrayListExtra("img");
                    for (String imgPath : imgTemps) {
                        addNotePhoto(imgPath);
                    }
                }
            }
            saveNoteTemp();
        }
    }

    /**
     * Finishes through AppManager without calling super; the draft persists because onPause saves
     * it.
     */
    @Override
    public void onBackPressed() {
        AppContext.getAndClearExePath();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveNoteTemp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveNoteTemp();
    }

    /**
     * Only shows a notice that the draft is saved; the key is still handled normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode)) {
            T.showShort(WriteQuickNoteActivity.this,"已经保存草稿,下次进入可继续编辑");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * shutdown lets queued uploads finish, but further submissions are rejected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        service.shutdown();
    }
}
