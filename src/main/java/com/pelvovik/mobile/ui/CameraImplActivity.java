/*
 * Obtains one image for its caller, either from the camera app or from the multi-photo selector,
 * and can pass it through the system crop activity. The resulting bitmap is not put in the
 * returned Intent. It is left in the static AppContext.bitmapTemp, and the activity finishes with
 * RESULT_OK, so the caller must read that field. mFileUri carries the image between steps: the
 * camera writes to it, startCrop reads it and handleResult decodes it. Crop settings come from the
 * starting Intent and, like mFileUri, are saved across recreation.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;

import java.io.File;

/**
 * 拍照/Select
 */
public class CameraImplActivity extends Activity implements View.OnClickListener {
    private static final String TAG = CameraImplActivity.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    public static final int CUT_IMAGE_ACTIVITY_REQUEST_CODE = 300;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Cropping is on only when the starting Intent has a string extra "crop" equal to "true".
     * cropWidth and cropHeight then come from outputX and outputY and default to 0.
     */
    private boolean isCrop = false;
    private int canSelect = -1;
    private int cropWidth = 0;
    private int cropHeight = 0;

    /**
     * The file handleResult decodes is whatever this points to at that moment, so each branch that
     * changes the source must update it first.
     */
    private Uri mFileUri;
    /**
     * Bundle keys for onSaveInstanceState, so a recreated instance can still find the file the
     * camera wrote and keep the crop settings.
     */
    private static final String KEY_FILE_URI = "com.example.BitmapOperation.file_uri";
    private static final String KEY_IS_CROP = "com.example.BitmapOperation.is_crop";
    private static final String KEY_CROP_WIDTH = "com.example.BitmapOperation.crop_width";
    private static final String KEY_CROP_HEIGHT = "com.example.BitmapOperation.crop_height";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_camera);
        Intent it = getIntent();
        // getStringExtra runs only after hasExtra, so a missing extra leaves cropping off instead
        // of failing on equals.
        if (it != null && it.hasExtra("crop") && it.getStringExtra("crop").equals("true")) {
            isCrop = true;
            cropWidth = it.getIntExtra("outputX", 0);
            cropHeight = it.getIntExtra("outputY", 0);
            Log.d(TAG, "crop image " + it);
        }
        long st = System.currentTimeMillis();
        // When a saved URI is present, the saved crop values override the ones just read from the
        // Intent. In every branch mFileUri is set before any button is pressed.
        if (savedInstanceState != null) {
            // 异常的情况下保留下已拍照的图
            if (savedInstanceState.containsKey(KEY_FILE_URI)) {
                long st1 = System.currentTimeMillis();
                mFileUri = Uri.parse(savedInstanceState.getString(KEY_FILE_URI));
                isCrop = savedInstanceState.getBoolean(KEY_IS_CROP);
                cropWidth = savedInstanceState.getInt(KEY_CROP_WIDTH);
                cropHeight = savedInstanceState.getInt(KEY_CROP_HEIGHT);
                Log.d(TAG, "handle image cost: " + (System.currentTimeMillis() - st1));
            } else {
                mFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            }
        } else {
            // 未初始化的情况
            mFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        }
        findViewById(R.id.captureImage).setOnClickListener(this);
        findViewById(R.id.selectImage).setOnClickListener(this);
        Log.d(TAG, "oncreate cost:" + (System.currentTimeMillis() - st));
    }

    /**
     * 保存之前已经拍照的图片
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(KEY_FILE_URI, mFileUri.toString());
        bundle.putBoolean(KEY_IS_CROP, isCrop);
        bundle.putInt(KEY_CROP_WIDTH, cropWidth);
        bundle.putInt(KEY_CROP_HEIGHT, cropHeight);
        Log.d(TAG, "onSaveInstanceState");
    }

    private Uri getOutputMediaFileUri(int type) {
        File file = ImageUtil.getOutputMediaFile(type);
        return Uri.fromFile(file);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.captureImage:
                // Each capture gets a fresh output file. EXTRA_OUTPUT makes the camera write the
                // full image there, which is why the capture branch only logs the returned Intent
                // and reads mFileUri.
                mFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                break;
            case R.id.selectImage:
                UIHelper.showSelectMultiPhoto(this, 1, false);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " data " + data);
        // A cancel from any child activity cancels this one too, so the caller gets
        // RESULT_CANCELED and no bitmap.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        Log.v(TAG, "intent data: " + data.getData().toString());
                    }

                    if (data.getAction() != null) {
                        Log.v(TAG, "intent action: " + data.getAction().toString());
                    }

                    if (data.getExtras() != null) {
                        Log.v(TAG, "intent extras: " + data.getExtras().toString());
                    }
                }
                Log.v(TAG, "stored file name is " + mFileUri.toString());

                // Image captured and saved to fileUri specified in the Intent
                if (isCrop) {
                    startCrop();
                } else {
                    handleResult();
                }
            }

            if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                // If the result carries no URI, nothing happens and the activity stays open.
                if (data != null && data.getData() != null) {
                    Log.v(TAG, "intent select image data: " + data.getData().toString());
                    // The selected image replaces mFileUri, so startCrop and handleResult work on
                    // it instead of the file prepared for a capture.
                    mFileUri = ImageUtil.ensureUri(data.getData());
                    if (isCrop) {
                        startCrop();
                    } else {
                        handleResult();
                    }
                }
            }

            if (requestCode == CUT_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                Log.d(TAG, "cut image data: " + data);
                // With return-data set, the cropped bitmap arrives in the "data" extra. With no
                // extras, the code falls back to decoding mFileUri, which is the uncropped image.
                if (data != null && data.getExtras() != null) {
                    Bitmap image = data.getExtras().getParcelable("data");
                    handleResult(image);
                } else {
                    handleResult();
                }
            }
        }

    }

    /**
     * 处理选择的图片
     */
    private void handleResult() {
        // Decodes the file behind mFileUri with ImageUtil.resampleImage2Size and bounds of 1000 by
        // 1000. Any failure, including a null file from getFileFromUri, shows a toast and ends
        // with RESULT_CANCELED.
        File file = ImageUtil.getFileFromUri(this, mFileUri);
        try {
            Log.d(TAG, "handle result: " + file.getAbsolutePath());
            Bitmap bm = ImageUtil.resampleImage2Size(file.getAbsolutePath(), 1000, 1000, 200);
            handleResult(bm);
        } catch (Exception e) {
            T.showShort(this, "无法选择该图片");
            setResult(RESULT_CANCELED);
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Hands the bitmap over through the static field rather than the Intent, then finishes with
     * RESULT_OK and no data.
     */
    private void handleResult(Bitmap bitmap) {
        Log.d(TAG, "result");
        AppContext.bitmapTemp = bitmap;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to cropWidth by cropHeight. The result
     * comes back as bitmap data rather than a file, and the CUT branch of onActivityResult reads
     * it.
     */
    private void startCrop() {
        // 调用系统裁剪
        Intent intent = new Intent("com.android.camera.action.CROP");
        L.d(TAG, "mFileUri is : " + mFileUri);
        intent.setDataAndType(mFileUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CUT_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy");
    }


}
