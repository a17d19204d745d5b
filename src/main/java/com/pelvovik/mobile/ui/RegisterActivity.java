/*
 * Registers an account from a user name and password. register checks that the name is an email or
 * an 11-digit number starting with 1 and that the password is not empty. It then shows a
 * cancelable progress dialog and posts both fields to URLHelper.REGISTER through the shared Volley
 * queue. registerListener parses the JSON reply. On success it replaces the saved login with the
 * returned sso, uid and nick, opens the database, broadcasts the login action, and closes the
 * login screen and itself.
 */
package com.pelvovik.mobile.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册：账号(邮箱或手机号)+密码，成功后与登录一样保存登录状态
 */
public class RegisterActivity extends BaseActivity {

	private final String TAG = RegisterActivity.class.getName();
	private EditText userNameText;
	private EditText passwordText;
	private Dialog dialog;

	private Response.Listener<String> registerListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String s) {
			try {
				JSONObject msg = new JSONObject(s);
				// A success reply must carry results with sso, uid and unick; a missing one throws
				// into the catch and shows the generic failure.
				if (AppContext.checkIsSuccess(msg)) {
					L.d(TAG, "result " + s);
					JSONObject results = msg.getJSONObject("results");
					AppContext.clearLoginStatus("register");
					AppContext.setLoginStatus(results.getString("sso"), results.getLong("uid"), results.getString("unick"));
					AppContext.initDB();
					sendBroadcast(new Intent("com.pelvovik.mobile.login"));
					AppManager.getAppManager().finishActivity(LoginActivity.class);
					finish();
				} else {
					T.showShort(RegisterActivity.this, "注册失败 " + msg.getString("errorMsg"));
				}
			} catch (Exception e) {
				T.showShort(RegisterActivity.this, "注册失败");
				e.printStackTrace();
			} finally {
				// Runs on every path through the listener, including a parse error.
				UIHelper.dismisDialog(dialog);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register);
		setTitle("注册");
		setExitButton(new CallBack() {
			@Override
			public void call() {
				finish();
			}
		});
		userNameText = (EditText) findViewById(R.id.userName);
		passwordText = (EditText) findViewById(R.id.password);
		findViewById(R.id.registerBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	private void register() {
		final String userName = userNameText.getText().toString().trim();
		// The password is trimmed too, so leading or trailing spaces are never sent.
		final String password = passwordText.getText().toString().trim();
		if (!StringUtils.isEmail(userName) && !StringUtils.isCellPhone(userName)) {
			T.showShort(this, "用户名必须是手机号或邮箱");
			return;
		}
		if (StringUtils.isEmpty(password)) {
			T.showShort(this, "密码为空");
			return;
		}
		// Cancelable, so back closes the dialog, but the request keeps running and the listener
		// still fires.
		dialog = ProgressDialog.show(this, "", "注册中", true, true);
		AppContext.getMQueue().add(new StringRequest(Request.Method.POST, URLHelper.REGISTER, registerListener,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						T.showShort(RegisterActivity.this, "注册失败");
						UIHelper.dismisDialog(dialog);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_name", userName);
				params.put("password", password);
				return params;
			}
		});
	}
}
