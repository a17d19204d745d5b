/*
 * Builds the album picker list from the device MediaStore and returns the tapped album to the
 * calling activity. getPhotoAlbum groups every external image by bucket into PhotoAlbum objects
 * and puts a recent-photos album, built by getRecentAlbum, at position 0. getRecentAlbum also
 * fills the shared AppContext.thumbMap, which maps image ids to thumbnail paths; getPhotoAlbum
 * reads that map to pick each item's preview. scanAllandPersist is a separate static background
 * job that stores an Image row with an MD5 for each image newer than those already saved.
 */
package com.pelvovik.mobile.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.PhotoAlbumAdapter;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.bean.PhotoAlbum;
import com.pelvovik.mobile.bean.PhotoItem;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.MD5Generator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumListActivity extends BaseActivity {

    static String TAG = AlbumListActivity.class.getName();

    /**
     * Cursor code reads these columns by position, so the order matters: index 1 is the file path,
     * 3 the image id, 4 the bucket id and 5 the bucket name.
     */
    public static final String[] STORE_IMAGES = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.ORIENTATION};

    /**
     * Read by position in getRecentAlbum: index 1 is the source image id and index 2 the thumbnail
     * file path.
     */
    public static final String[] thumbNailProjs = {
            MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.DATA};

    private List<PhotoAlbum> albumList;
    private ListView albumLv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_album_list);
        setCancelButton(new CallBack() {
            @Override
            public void call() {
                onBackPressed();
            }
        });
        setTitle("相册列表");
        albumLv = (ListView) findViewById(R.id.album_listview);
        albumList = getPhotoAlbum();
        albumLv.setAdapter(new PhotoAlbumAdapter(albumList,this));
        albumLv.setOnItemClickListener(albumClickListener);

    }

    /**
     * Builds one PhotoAlbum per bucket id, with the first image's id as the cover and the count
     * kept as a decimal string. For example, three images in one bucket give counts "1", "2", then
     * "3", and three PhotoItems in scan order.
     */
    private List<PhotoAlbum> getPhotoAlbum() {
        long st = System.currentTimeMillis();
        List<PhotoAlbum> albumList = new ArrayList<PhotoAlbum>();

        Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES);
        Map<String, PhotoAlbum> countMap = new HashMap<String, PhotoAlbum>();

        while (cursor.moveToNext()) {
            String path = cursor.getString(1);
            int id = cursor.getInt(3);
            String dir_id = cursor.getString(4);
            // The preview falls back to the full image path when the thumbnail map has no entry
            // for this id.
            String thumb = AppContext.thumbMap.get(id);
            if(thumb == null){
                thumb = cursor.getString(1);
            }
            String dir = cursor.getString(5);
            if (!countMap.containsKey(dir_id)) {
                PhotoAlbum pa = new PhotoAlbum();
                pa.setName(dir);
                pa.setBitmap(id);
                pa.setCount("1");
                pa.getBitList().add(
                        new PhotoItem(id,
                                thumb, path));
                countMap.put(dir_id, pa);
            } else {
                PhotoAlbum pa = countMap.get(dir_id);
                // Because the count is stored as text, it is parsed, incremented and written back
                // for each further image.
                pa.setCount(String.valueOf(Integer.parseInt(pa.getCount())
                        + 1));
                pa.getBitList().add(
                        new PhotoItem(id,
                                thumb, path));
            }
        }
        cursor.close();
        // The recent album goes first, then the bucket albums in HashMap key order, which is not
        // sorted by name or size.
        albumList.add(getRecentAlbum());
        for (String key : countMap.keySet()) {
            albumList.add(countMap.get(key));
        }
        L.d(TAG,"scan album cost: " + (System.currentTimeMillis() - st));
        return albumList;
    }

    /**
     * Returns up to 99 of the newest images, ordered by DATE_TAKEN descending. It skips any image
     * whose file is missing or is not larger than 10240 bytes. As a side effect it loads the whole
     * thumbnail table into the static AppContext.thumbMap. For example, if 150 images qualify, the
     * loop stops after the 99th and the count is "99". The first qualifying image becomes the
     * cover.
     */
    public static PhotoAlbum getRecentAlbum() {
        PhotoAlbum album = new PhotoAlbum();

        Cursor cursor = MediaStore.Images.Media.query(
                AppContext.instance
                        .getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                STORE_IMAGES, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        Cursor thumbC = MediaStore.Images.Media.query(
                AppContext.instance
                        .getContentResolver(),
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbNailProjs, null, MediaStore.Images.Thumbnails._ID + " asc");
        // The map is created once and shared; later calls add entries to it, overwriting ids
        // already present, and never clear it.
        if(AppContext.thumbMap == null){
            AppContext.thumbMap = new HashMap<>();
        }
        for(int i = 0; i<thumbC.getCount();i++){
            thumbC.moveToPosition(i);
            AppContext.thumbMap.put(thumbC.getInt(1), thumbC.getString(2));
        }
        thumbC.close();

        int imgTotal = 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String path = cursor.getString(1);
            File f = new File(path);
            // A row whose file is gone or small is skipped and does not count toward the 99 limit.
            if(f.exists() && f.length() > 10240){
                int id = cursor.getInt(3);
                String thumbPath = AppContext.thumbMap.get(id);
                if(thumbPath == null){
                    thumbPath = path;
                }
                album.getBitList().add(
                        new PhotoItem(id,
                                thumbPath, path));
                L.d(TAG,"add recent path: " + path + " thumb " + thumbPath );
                if (imgTotal == 0) {
                    album.setBitmap(id);
                }
                imgTotal ++;
                if(imgTotal >= 99){
                    break;
                }
            }
        }
        cursor.close();
        album.setName("最近的照片");
        album.setCount(""+imgTotal);
        return album;
    }

    /**
     * Returns the chosen PhotoAlbum in the "album" extra with RESULT_OK; position 0 is the recent
     * album.
     */
    AdapterView.OnItemClickListener albumClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.putExtra("album",albumList.get(position));
            setResult(RESULT_OK,intent);
            finish();
        }
    };

    /**
     * Persists new images on the ImageUtil executor. It reads the largest stored mediaId and
     * queries only MediaStore rows with a higher _ID; for example, if that maximum is 500, only
     * ids 501 and up are hashed. Each kept file is MD5-hashed and saved, with a 5 ms sleep after
     * each save. Any exception ends the scan early and only prints the stack trace, while the
     * finally block closes the cursor.
     */
    public static void scanAllandPersist(){
        ImageUtil.getService().submit(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    long st = System.currentTimeMillis();
                    MD5Generator generator = new MD5Generator();
                    long maxId = 0;
                    // When no rows are stored, image is null and maxId stays 0, so the first run
                    // scans every image.
                    Image image = new Select().from(Image.class).orderBy("mediaId desc").executeSingle();
                    if(image != null){
                        maxId = image.getMediaId();
                    }
                    cursor = MediaStore.Images.Media.query(
                            AppContext.instance
                                    .getContentResolver(),
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            STORE_IMAGES, MediaStore.Images.ImageColumns._ID + " >" + maxId,MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String path = cursor.getString(1);
                        File f = new File(path);
                        if(f.exists() && f.length() > 10240){
                            String md5 = generator.generate(path);
                            String id = cursor.getString(3);
                            Image img = new Image(path,md5,Integer.valueOf(id));
                            img.save();
                            Thread.sleep(5);
                        }
                    }
                    L.d(TAG,"scan cost " + (System.currentTimeMillis() - st)+ " total " + cursor.getCount());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Back closes this screen and MultiPhotoSelectActivity together through AppManager.
     */
    public void onBackPressed(){
        AppManager.getAppManager().finishActivity(this);
        AppManager.getAppManager().finishActivity(MultiPhotoSelectActivity.class);
    }
}
