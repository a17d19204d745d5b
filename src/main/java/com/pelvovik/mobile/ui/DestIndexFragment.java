/*
 * Shows a destination screen from the JSON string AppContext holds: a banner carousel from its
 * "banner" array and a grid of tappable slots from its "slot" array, with each image URL passed
 * through URLHelper.parseSlotURL. onCreateView inflates the layout, marks it ready and calls
 * lazyLoad, which fills the views only when the inherited isVisible flag is also set.
 * setUserVisibleHint starts or stops banner playback as the fragment is shown or hidden.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.SlopAdapter;
import com.pelvovik.mobile.bean.Action;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.BannerView;

import java.util.List;

import org.json.JSONObject;

public class DestIndexFragment extends WebViewFragment {

	private static final String TAG = DestIndexFragment.class.getName();
	private BannerView bannerView;
	private GridView slots;
	/**
	 * Set in onCreateView and cleared after the first fill, so each created view is filled at most
	 * once.
	 */
	private boolean isReady;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mView = inflater.inflate(R.layout.act_dest_index, null);
		bannerView = (BannerView) mView.findViewById(R.id.banner);
		slots = (GridView) mView.findViewById(R.id.slots);
		isReady = true;
		lazyLoad();
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before onCreateView has run; the banner is then still null and is
		// skipped.
		if (bannerView != null) {
			if (isVisibleToUser) {
				L.d(TAG, "start play");
				bannerView.startPlay();
			} else {
				L.d(TAG, "stop play");
				bannerView.stopPlay();
			}
		}
	}

	// Loads the data once, after the view exists and the fragment is visible.
	@Override
	protected void lazyLoad() {
		if (isReady && isVisible) {
			UIHelper.setExtraBtns(extraBtnHolder, 0, 0L);
			String dest = AppContext.getDestString();
			fillData(dest);
			// Cleared even when parsing failed, because fillData catches its own errors.
			isReady = false;
		}
	}

	/**
	 * Either key may be missing, which leaves that view empty; an exception stops all later steps,
	 * so a bad "banner" value also skips the slots.
	 */
	private void fillData(String dest) {
		try {
			JSONObject list = new JSONObject(dest);
			if (list.has("banner")) {
				List<Action> actions = Action.convert2Actions(list
						.getString("banner"));
				for (int i = 0; i < actions.size(); i++) {
					String img = URLHelper.parseSlotURL(actions.get(i).getImgUrl());
					actions.get(i).setImgUrl(img);
				}
				bannerView.initData(actions);
			}
			if (list.has("slot")) {
				List<Action> slotActions = Action.convert2Actions(list
						.getString("slot"));
				for (int i = 0; i < slotActions.size(); i++) {
					String img = URLHelper.parseSlotURL(slotActions.get(i).getImgUrl());
					slotActions.get(i).setImgUrl(img);
				}
				loadSlots(slotActions);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSlots(final List<Action> icons) {
		slots.setAdapter(new SlopAdapter(icons, this.getActivity()));
		slots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// icons is the list given to the adapter, so position selects the tapped slot's
				// redirect URL.
				UIHelper.startWebView(getActivity(), icons.get(position).getRedirectUrl());
			}
		});
	}

	@Override
	public void onDestroy() {
		bannerView.stopPlay();
		super.onDestroy();
	}
}
