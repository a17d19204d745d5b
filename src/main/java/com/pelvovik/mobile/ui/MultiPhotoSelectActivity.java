package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.PhotoAdappter;
import com.pelvovik.mobile.bean.PhotoAlbum;
import com.pelvovik.mobile.bean.PhotoItem;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.PhotoGridItem;

import java.util.ArrayList;

/**
 * 多图选择界面
 */
public class MultiPhotoSelectActivity extends BaseActivity {

	/**
	 * Picks photos from one album. Single mode returns one photo's Uri as intent data; multi mode
	 * returns a list of paths.
	 */
	private static final String TAG = MultiPhotoSelectActivity.class.getName();
	private PhotoAlbum album;

	private PhotoAdappter adapter;

	private int chooseNum = 0;
	private Button btn_sure;
	private LayoutInflater inflater;
	private TextView tv;
	private GridView gv;
	private ArrayList<PhotoItem> gl_arr = new ArrayList<PhotoItem>();

	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<String> ids = new ArrayList<String>();
	int canSelect = 1;
	boolean isMulti = false;
	public static final int REQUEST_SELECT_ALBUM = 3000;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_select_image);

		Intent intent = this.getIntent();
		if(intent != null){
			// Defaults to canSelect 1 and single mode. With no "album" extra, or no intent, the
			// recent album is used.
			canSelect = intent.getIntExtra("album_can_select", 1);
			isMulti = intent.getBooleanExtra("album_is_multi_select", false);
			if(intent.getExtras() != null && intent.hasExtra("album")){
				album = (PhotoAlbum)intent.getExtras().get("album");
			}else{
				album = AlbumListActivity.getRecentAlbum();
			}
		}else{
			album =AlbumListActivity.getRecentAlbum();
		}
		
		setTitle("图片列表");
		
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setExitButton("相册",new BaseActivity.CallBack() {
			
			@Override
			public void call() {
				// The left button goes back to the album list instead of just closing.
				UIHelper.startAlbum(MultiPhotoSelectActivity.this);
				
			}
		});
		setCancelButton("取消", new BaseActivity.CallBack() {
			
			@Override
			public void call() {
				// Cancel closes both this screen and the album list.
				AppManager.getAppManager().finishActivity(MultiPhotoSelectActivity.this);
				AppManager.getAppManager().finishActivity(AlbumListActivity.class);
				
			}
		});
		btn_sure = (Button) findViewById(R.id.finishChoose);
		// The confirm button exists only in multi mode.
		if(!isMulti){
			btn_sure.setVisibility(View.GONE);
		}
		gv = (GridView) findViewById(R.id.gridview);
		adapter = new PhotoAdappter(this, album, null);

		adapter.setIsMulti(isMulti);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_FLING:
					break;
				case SCROLL_STATE_IDLE:
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		btn_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The selected paths are returned under this extra key. Whoever reads the result
				// must use the identical key.
				intent.putExtra("img", paths);
				setResult(Activity.RESULT_OK, intent);
				AppManager.getAppManager().finishActivity(MultiPhotoSelectActivity.this);
				L.e("info", paths.toString());
			}
		});

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful album pick that carries "album" swaps the album. The adapter is
		// rebuilt for it.
		if(requestCode==REQUEST_SELECT_ALBUM&& resultCode==Activity.RESULT_OK&&data!=null){
			if( data.getExtras() != null && data.hasExtra("album")){
				album = (PhotoAlbum)data.getExtras().get("album");
				adapter = new PhotoAdappter(this, album, null);
				gv.setAdapter(adapter);
			}
		}
		
	}
	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The immediate return happens only when not multi and canSelect is 1. Every other
			// combination toggles the selection.
			if(!isMulti&&canSelect==1){
				Intent intent  = new Intent();
				Uri uri = Uri.parse(album.getBitList().get(position).getPath());
				L.d(TAG, "select one picture "+uri);
				intent.setData(uri);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}else{
				PhotoGridItem pgi = (PhotoGridItem) view;
				PhotoItem item = album.getBitList().get(position);
				// The toggle keeps the item's select flag, paths, ids, gl_arr and chooseNum in
				// step. remove() drops the first equal entry.
				if (album.getBitList().get(position).isSelect()) {
					album.getBitList().get(position).setSelect(false);

					paths.remove(album.getBitList().get(position).getPath());
					ids.remove("" + album.getBitList().get(position).getPhotoID());
					gl_arr.remove(album.getBitList().get(position));

					pgi.setChecked(false);
					chooseNum--;
					showChooseCount(album.getBitList().get(position),
							album.getBitList().get(position).isSelect());
				} else {
					album.getBitList().get(position).setSelect(true);
					ids.add("" + album.getBitList().get(position).getPhotoID());
					paths.add(album.getBitList().get(position).getPath());
					gl_arr.add(album.getBitList().get(position));
					chooseNum++;
					pgi.setChecked(true);
					showChooseCount(album.getBitList().get(position),
							album.getBitList().get(position).isSelect());
				}
			}
		
		}
	};

	private void showChooseCount(PhotoItem item, boolean isSelect) {

		if (isSelect) {
			// Both branches show the current count. For example, three picked shows "确定(3)".
			btn_sure.setText("确定(" + gl_arr.size() + ")");
		}else{
			btn_sure.setText("确定(" + gl_arr.size() + ")");
		}

	}
	@Override
	public void onBackPressed() {
		// Back reports cancelled and reopens the album list instead of finishing here.
		setResult(Activity.RESULT_CANCELED);
		UIHelper.startAlbum(MultiPhotoSelectActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
