/*
 * Runs a screen for composing a group activity from a title, a start and end date, a participant
 * limit and an ordered list of text and image notes held as children of noteHolder. Images
 * returned by the photo picker become note items, and each one starts uploading at once to a path
 * built from gid and an md5, with its own Handler updating that item's progress views. The preview
 * callback checks the title, the limit, the image count and every item's upload state, then turns
 * the notes into a JSON array and passes it to the preview screen with day-bounded times. The imgs
 * list and the image items in noteHolder are kept in step by the add and remove handlers, and the
 * two date views carry their chosen moment in milliseconds as their tag.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.MD5Generator;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建活动
 */
public class CreateCustomActActivity extends BaseActivity {
    private String TAG = CreateCustomActActivity.class.getSimpleName();
    private MD5Generator md5Generator;
    private Animation disAnim;
    private InputMethodManager imm; // 软键盘
    private DisplayImageOptions options;
    private LayoutInflater inflater;
    private EditText actTitle;
    private EditText maxNum;
    private ScrollView scrollView;
    private CheckBox chkBox;
    /**
     * Group id copied once from AppContext in onCreate; it forms every upload path, including
     * retries.
     */
    private long gid;
    private TextView startDate;
    private TextView endDate;
    private TextView joinNum;
    private LinearLayout noteHolder;
    /**
     * Tag values set on each note item's root view; genContent and the preview check tell items
     * apart by them.
     */
    private int NOTE_IMAGE = 1;
    private int NOTE_TEXT = 2;
    private LinearLayout addNotePhoto;
    private LinearLayout addNoteText;
    /**
     * Local paths of the added images in the order they were picked; a remove click drops the
     * first matching path.
     */
    ArrayList<String> imgs = new ArrayList<String>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the start tag in milliseconds, or the current time when no tag is set.
     */
    private long getSt() {
        return startDate.getTag() != null ? (Long) startDate.getTag() : new Date().getTime();
    }

    /**
     * Returns the end tag, or now plus 3,600,000 ms (one hour) when no tag is set.
     */
    private long getEt() {
        return endDate.getTag() != null ? (Long) endDate.getTag() : new Date().getTime() + 60 * 60 * 1000;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate");
        L.lp(AppContext.exePath, "createCustomActActivity");
        setContentView(R.layout.act_create_activity);
        setTitle("发起活动");
        // The callback given here checks the form and opens the preview; any failed check stops it
        // at that point and leaves the form as it is.
        setCancelButton("预览", new CallBack() {
            @Override
            public void call() {
                String title = actTitle.getText().toString();
                if (StringUtils.isEmpty(title)) {
                    T.showShort(CreateCustomActActivity.this, "标题为空");
                    showIMM(actTitle);
                } else {
                    // Builds the note JSON from the item views before the checks below, so a later
                    // return simply discards it.
                    String content = genContent();
                    long st = getSt(), et = getEt();
                    // The md5s are produced with the same generator and paths that addNotePhoto
                    // used for each image's tag, so this list follows imgs order, which is the
                    // order the images were added.
                    ArrayList<String> md5s = new ArrayList<>();
                    for (int i = 0; i < imgs.size(); i++) {
                        md5s.add(md5Generator.generate(imgs.get(i)));
                    }
                    hideIMM(actTitle);
                    int u_limit = 0;
                    // When the box is checked the limit sent is 0, and the "0" placed in maxNum is
                    // never parsed. Unchecked, the field must hold a positive int; digits beyond
                    // the int range are refused.
                    if (!chkBox.isChecked()) {
                        if (StringUtils.isEmpty(maxNum.getText().toString())) {
                            T.showShort(CreateCustomActActivity.this, "参与人数为空");
                            return;
                        } else {
                            try {
                                u_limit = Integer.parseInt(maxNum.getText().toString());
                            } catch (NumberFormatException e) {
                                T.showShort(CreateCustomActActivity.this, "参与人数过多");
                                return;
                            }
                            if (u_limit <= 0) {
                                T.showShort(CreateCustomActActivity.this, "参与人数必须大于0");
                                return;
                            }
                        }
                    }
                    if (imgs.size() != 0) {
                        // 图片仍在上传时不允许预览
                        for (int i = 0; i < noteHolder.getChildCount(); i++) {
                            View view = noteHolder.getChildAt(i);
                            // Text items have no progressHolder, so pb is null for them and they
                            // never block the preview.
                            View pb = view.findViewById(R.id.progressHolder);
                            // The handler hides progressHolder only in its 547 branch, so a holder
                            // still shown means that message has not yet arrived for the item,
                            // including after the failure branch has shown the retry button.
                            if (pb != null && pb.getVisibility() == View.VISIBLE) {
                                T.showShort(CreateCustomActActivity.this, "请等待图片上传完毕");
                                return;
                            }
                        }
                        // Both millisecond tags pass through TimeUtil.parse2Second and are then
                        // widened to the start and end of their days before being sent.
                        UIHelper.startPreviewCustomAct(CreateCustomActActivity.this, gid, title, content, md5s,
                                TimeUtil.startOfDay(TimeUtil.parse2Second(st)),
                                TimeUtil.endOfDay(TimeUtil.parse2Second(et)),
                                u_limit);
                    } else {
                        T.showShort(CreateCustomActActivity.this, "请至少添加一张图片");
                    }
                }
            }
        });
        // Read before any image can be added, so every upload made from this screen uses this
        // value.
        gid = AppContext.currentGid;
        disAnim = AnimationUtils.loadAnimation(this, R.anim.umeng_socialize_fade_out);
        this.setExitButton(new CallBack() {
            @Override
            public void call() {
                onBackPressed();
            }
        });
        inflater = LayoutInflater.from(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        options = ImageUtil.getDisplayImageOptions();
        md5Generator = new MD5Generator();
        LinearLayout ll = (LinearLayout) findViewById(R.id.LL);
        actTitle = (EditText) findViewById(R.id.actTitle);
        maxNum = (EditText) findViewById(R.id.maxNum);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        startDate = (TextView) findViewById(R.id.startDate);
        joinNum = (TextView) findViewById(R.id.joinNum);
        endDate = (TextView) findViewById(R.id.endDate);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideIMM(v);
            }
        });
        chkBox = (CheckBox) findViewById(R.id.chkBox);
        chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box marks the activity as unlimited; unchecking enables the field
                // again and opens the keyboard on it so a number can be typed.
                if (isChecked) {
                    maxNum.setText("0");
                    maxNum.setEnabled(false);
                    joinNum.setEnabled(false);
                } else {
                    maxNum.setEnabled(true);
                    joinNum.setEnabled(true);
                    showIMM(maxNum);
                }
            }
        });
        // 初始化时间
        Calendar calendar = getToday();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so adding one makes the text show month index 0 as 1.
        String dateStr = year + "-" + (month + 1) + "-" + day;
        startDate.setText(dateStr);
        // Both tags are set here, so the fallbacks in getSt and getEt only apply if a tag is
        // cleared later.
        startDate.setTag(System.currentTimeMillis());
        startDate.setOnClickListener(dateClick);
        endDate.setText(dateStr);
        // The end starts one hour after the start, with both on today's date.
        endDate.setTag(System.currentTimeMillis() + 1000 * 60 * 60);
        endDate.setOnClickListener(dateClick);
        noteHolder = (LinearLayout) findViewById(R.id.noteHolder);
        addNotePhoto = (LinearLayout) findViewById(R.id.addNotePhoto);
        addNoteText = (LinearLayout) findViewById(R.id.addNoteText);
        addNoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextItem("");
            }
        });
        addNotePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideIMM(v);
                UIHelper.showSelectMultiPhoto(CreateCustomActActivity.this, -1, true);
            }
        });
    }

    // 显示时间选择器
    private void showDatePick(final TextView tv) {
        final Calendar calendar = getToday();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The dialog always opens on today, whatever date the view currently shows.
        DatePickerDialog dpd = new DatePickerDialog(CreateCustomActActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String d = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        tv.setText(d);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        tv.setTag(calendar.getTimeInMillis());
                        // calendar is today's Calendar with the current clock time, and only year,
                        // month and day are overwritten. The tag therefore keeps the time of day
                        // at which the dialog opened: picking a date at 14:30 stores that date at
                        // 14:30.
                        if (tv.getId() == R.id.startDate
                                && ((Long) startDate.getTag() > (Long) endDate.getTag())) {
                            // If the new start is later than the end, the end moves to the same
                            // day, 10,000 ms after the start. For example, opening the dialog two
                            // hours after onCreate and picking today gives a start of now+2h,
                            // which is later than the end of now+1h, so the end becomes
                            // now+2h+10s.
                            endDate.setText(d);
                            endDate.setTag(calendar.getTimeInMillis() + 1000 * 10);
                        }
                    }
                }, year, month, day);
        // Only the end picker gets a lower bound, set 10 s before the start tag, so the start's
        // own day stays selectable.
        if (tv.getId() == R.id.endDate) {
            long minDate = 0;
            if (startDate.getTag() == null) {
                minDate = getToday().getTimeInMillis();
            } else {
                minDate = (Long) startDate.getTag();
            }
            dpd.getDatePicker().setMinDate(minDate - 1000 * 10); // 因 today的毫秒数不是0，会出现两个时间都是today的情况
        }
        dpd.show();
    }

    // 生成内容  [{"t": 1, "v": md5}, {"t": 2, "v": text}]
    private String genContent() {
        // Each child becomes an object with "t" (1 or 2) and "v"; the array keeps the order in
        // which the items appear on screen.
        JSONArray content = new JSONArray();
        try {
            for (int i = 0; i < noteHolder.getChildCount(); i++) {
                View v = noteHolder.getChildAt(i);
                // Children without a tag are skipped and add no entry to the array.
                if (v.getTag() == null) continue;
                // The int tag is boxed to an Integer, so equals compares values; any other tag
                // value falls into the text branch.
                if (v.getTag().equals(NOTE_IMAGE)) {
                    JSONObject pic = new JSONObject();
                    pic.put("t", NOTE_IMAGE);
                    // The md5 comes from the image view's tag, which addNotePhoto set before the
                    // upload started.
                    String md5 = (String) v.findViewById(R.id.imageView).getTag();
                    pic.put("v", md5);
                    content.put(pic);
                } else { // text
                    JSONObject txt = new JSONObject();
                    txt.put("t", NOTE_TEXT);
                    txt.put("v", ((EditText) v.findViewById(R.id.noteText)).getText().toString());
                    content.put(txt);
                }
            }
        } catch (Exception e) {
            // If building any entry throws, the entries added before it are still returned.
            e.printStackTrace();
        }
        L.d(TAG, "content " + content.toString());
        return content.toString();
    }

    /**
     * 选择时间的监听器
     */
    private View.OnClickListener dateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            L.d(TAG, "view id " + view);
            TextView tv = (TextView) view;
            showDatePick(tv);
        }
    };

    /**
     * Returns a Calendar holding the current date and time of day, not midnight.
     */
    private Calendar getToday() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Gives the view focus first, because showSoftInput targets the focused view.
     */
    private void showIMM(View view) {
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard for the view's window and then drops its focus.
     */
    private void hideIMM(View view) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }


    /**
     * Adds a text note at the end of noteHolder with the given starting text and opens the
     * keyboard on it.
     */
    private void addTextItem(String txt) {
        final View textView = LayoutInflater.from(this).inflate(R.layout.ad_act_text_item, null);
        // The tag makes genContent write this item as "t": 2.
        textView.setTag(NOTE_TEXT);
        EditText text = (EditText) textView.findViewById(R.id.noteText);
        text.setText(txt);
        noteHolder.addView(textView);
        showIMM(text);
        ImageView opNoteItem = (ImageView) textView.findViewById(R.id.opNoteItem);
        opNoteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteHolder.removeView(textView);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results with RESULT_OK and a non-null intent are handled; other request
        // codes are ignored here.
        if (requestCode == CameraImplActivity.SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
            L.d(TAG, "intent " + data);
            if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    // Each path in the "img" list becomes an image item, in list order.
                    ArrayList<String> imgTemps = data.getStringArrayListExtra("img");
                    for (final String imgPath : imgTemps) { // 多选
                        addNotePhoto(imgPath);
                    }
                }
            }
        }
    }

    private void addNotePhoto(final String imgPath) {
        L.d(TAG, "path is : " + imgPath);
        L.lp("addImage", imgPath);
        // The path is recorded before the view is built, so imgs grows even while the image is
        // still loading.
        imgs.add(imgPath);
        final View imageHolder = inflater.inflate(R.layout.ad_act_image_item, null);
        ImageView opNoteItem = (ImageView) imageHolder.findViewById(R.id.opNoteItem);
        opNoteItem.setOnClickListener(new View.OnClickListener() { // 移除按钮+移除原有数据所取得的path
            @Override
            public void onClick(View v) {
                // Removes both the path and the view, keeping imgs and the image items in step for
                // the preview check and the md5 list.
                imgs.remove(imgPath);
                L.lp("remove", imgPath);
                noteHolder.removeView(imageHolder);
            }
        });
        final ProgressBar pb = (ProgressBar) imageHolder.findViewById(R.id.progress);
        final LinearLayout pHolder = (LinearLayout) imageHolder.findViewById(R.id.progressHolder);
        final TextView progressDesc = (TextView) imageHolder.findViewById(R.id.progressDesc);
        final Button retryBtn = (Button) imageHolder.findViewById(R.id.retryUpload);
        // The md5 is computed once and shared by the view tag, the upload path and every retry.
        final String md5 = md5Generator.generate(imgPath);
        // The Handler is created on the thread running addNotePhoto, which is the UI thread for
        // picker results, so the progress views can be changed in handleMessage.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Hides the whole progress holder with the fade animation, which is the only
                    // step that lets the preview check pass for this item.
                    case 547:
                        // 成功则显示成功
                        pb.setVisibility(View.GONE);
                        pHolder.startAnimation(disAnim);
                        pHolder.setVisibility(View.GONE);
                        break;
                    // Leaves progressHolder visible and shows the retry button, so the preview
                    // stays blocked until a retry gets the 547 message.
                    case -547:
                        // 失败则重试
                        progressDesc.setVisibility(View.GONE);
                        pb.setVisibility(View.GONE);
                        retryBtn.setVisibility(View.VISIBLE);
                        break;
                    // msg.arg1 is passed straight to the progress bar, which is made visible again
                    // here after a retry hid it.
                    case 2336:
                        pb.setProgress(msg.arg1);
                        pb.setVisibility(View.VISIBLE);
                        progressDesc.setText("上传中 ");
                        break;
                    default:
                        break;

                }
            }
        };
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-sends the same file with the same md5 and handler, so the same item's views
                // are updated again.
                v.setVisibility(View.GONE);
                progressDesc.setVisibility(View.VISIBLE);
                upload(gid, md5, imgPath, handler);
            }
        });
        // The item is appended, so the image's place in the note order is set at the time it is
        // added.
        noteHolder.addView(imageHolder);
        imageHolder.setTag(NOTE_IMAGE); // 图片类型
        final ImageView imageView = (ImageView) imageHolder.findViewById(R.id.imageView);
        imageView.setTag(md5);
        ImageLoader.getInstance().displayImage("file://" + imgPath, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
                // Runs 100 ms later so that view.getWidth reads a width set by layout.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the image's aspect ratio at the view's width; for example, a 600
                        // px wide view showing a 1000x800 bitmap gets a height of 600*800/1000 =
                        // 480 px.
                        int viewHeight = (view.getWidth() * loadedImage.getHeight()) / loadedImage.getWidth();
                        L.d(TAG, "noteHolder" + noteHolder.getWidth() + " * " + noteHolder.getHeight());
                        L.d(TAG, " width " + view.getWidth() + " img width " + loadedImage.getWidth()
                                + " img height " + loadedImage.getHeight() + " viewHeight " + viewHeight);
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height = viewHeight;
                        view.setLayoutParams(params);
                    }
                }, 100);
            }
        });
        imageView.setOnClickListener(picOnclick);
        // The upload starts right after display is requested and does not wait for the thumbnail
        // to load.
        upload(gid, md5, imgPath, handler);
    }

    /**
     * The returned Future is not kept by either caller; progress reaches the item only through
     * handler.
     */
    private Future upload(long gid, String md5, String imgPath, final Handler handler) {
        // The file is read from the Image row stored under this md5, or from imgPath while the
        // gallery index lacks it. It is loaded toward a 1000x800 target and compressed to
        // 150 * 1024 = 153,600 bytes.
        Image img = new Select().from(Image.class).where("md5Code= ?", md5).executeSingle();
        // For example, a gid of 12 gives "/group/12/" followed by the md5.
        String url = "/group/" + gid + "/" + md5;
        ImageSize size = new ImageSize(1000, 800);
        return ImageUtil.uploadImg(url,
                ImageUtil.compressImg2Size(
                        ImageLoader.getInstance().loadImageSync("file://" + (img != null ? img.src : imgPath), size),
                        150 * 1024),
                handler);
    }

    /**
     * A tap on an image only closes the keyboard.
     */
    private View.OnClickListener picOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideIMM(v);
        }
    };
}
