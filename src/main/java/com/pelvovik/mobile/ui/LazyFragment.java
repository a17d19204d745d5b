/*
 * Turns ViewPager visibility hints into callbacks. setUserVisibleHint records isVisible and, once
 * onActivityCreated has set isPrepared, calls onVisible or the invisible callbacks; a hint that
 * arrives earlier is applied by onActivityCreated. onVisible posts onFirstUserVisible the first
 * time and calls onUserVisible afterwards, then runs lazyLoad each time.
 */
package com.pelvovik.mobile.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.common.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewPager页面的懒加载Fragment：首次对用户可见且视图已建好时才回调onFirstUserVisible，
 * 之后的可见性变化回调onUserVisible/onUserInvisible。
 */
public abstract class LazyFragment extends Fragment {

	protected boolean isVisible;
	private boolean isPrepared;
	/**
	 * Both first flags survive onDestroyView, so a rebuilt view gets onUserVisible, not the
	 * first-time call again.
	 */
	private boolean isFirstVisible = true;
	private boolean isFirstInvisible = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isPrepared = true;
		if (getUserVisibleHint()) {
			onVisible();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hints that arrive while the view is gone are only stored in isVisible.
		isPrepared = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		// before the view exists, onActivityCreated picks the hint up
		if (!isPrepared) {
			return;
		}
		if (isVisibleToUser) {
			onVisible();
		} else if (isFirstInvisible) {
			isFirstInvisible = false;
			onFirstUserInvisible();
		} else {
			onUserInvisible();
		}
	}

	private void onVisible() {
		if (isFirstVisible) {
			isFirstVisible = false;
			// the ViewPager sets the hint inside its measure pass: run the first call after it
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onFirstUserVisible();
				}
			});
		} else {
			onUserVisible();
		}
		// lazyLoad runs right away, before the posted onFirstUserVisible.
		lazyLoad();
	}

	protected void lazyLoad() {
	}

	/**
	 * 检查是否登录，未登录时打开登录页
	 */
	public boolean checkIsLogin(JSONObject msg, Dialog dialog) throws JSONException {
		if (AppContext.checkNotLogin(msg)) {
			UIHelper.startLogin(getActivity());
			UIHelper.dismisDialog(dialog);
			return false;
		}
		return true;
	}

	public abstract void onFirstUserVisible();

	public abstract void onUserVisible();

	public abstract void onFirstUserInvisible();

	public abstract void onUserInvisible();
}
