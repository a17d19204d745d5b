/*
 * Android application object that holds the app's process-wide state and helpers. At startup it
 * installs a crash handler, sends stderr to a per-user log file, configures the image loader,
 * loads the URL config (saved or bundled, then refreshed from the network), restores WebView
 * session cookies from saved login data, and opens a per-user ActiveAndroid database. Static
 * helpers keep login state in preferences through SPUtils and mirror it into WebView cookies. They
 * share one lazily built Volley queue, poll for new messages into a shared MessageManager, and
 * upload log files. Most statics reach the platform through `instance`, so they depend on onCreate
 * having run first.
 */
package com.pelvovik.mobile;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.pelvovik.mobile.api.Client;
import com.pelvovik.mobile.bean.Chat;
import com.pelvovik.mobile.bean.ChatMsg;
import com.pelvovik.mobile.bean.ChatThread;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.bean.Message;
import com.pelvovik.mobile.bean.PushMsg;
import com.pelvovik.mobile.bean.Stat;
import com.pelvovik.mobile.bean.User;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.Config;
import com.pelvovik.mobile.common.CrashHandler;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.MD5Generator;
import com.pelvovik.mobile.common.MessageManager;
import com.pelvovik.mobile.common.NetworkUtil;
import com.pelvovik.mobile.common.SPUtils;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.pushserver.service.PushServiceV2;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppContext extends Application {
	private static final String TAG = AppContext.class.getName();
	public static String AppVersion;
	public static Bitmap bitmapTemp;
	/**
	 * Group id used by updateGroupDB to build the group info URL, read at call time.
	 */
	public static long currentGid;
	public static int[] avatarSizes = new int[] { 50, 100, 160 };
	public static Map<Integer, String> thumbMap;
	/**
	 * Parsed URL config, replaced by updateUrlConfig and updateSavedUrlConfig; isInBlackList reads
	 * its "historyBlackUrl" array and isInWhiteList its "whiteUrl" array. It stays null until a
	 * parse succeeds.
	 */
	public static JSONObject URL_CONFIG;
	private static UMSocialService mController = null;
	private static IWXAPI wxApi = null;
	private static Tencent qqApi = null;
	private static String channel;
	public static Map<Long, String> groupKV = new HashMap<Long, String>();
	/**
	 * Timing entries keyed by URL; setStatStart and setStatReady create them on demand and getStat
	 * takes them out.
	 */
	private static Map<String, Stat> statMap=new HashMap<String, Stat>();
	public static long payStatSt;

	/**
	 * Set as the first step of onCreate; preference access, the request queue and the SDK handles
	 * below all use it as their Context.
	 */
	public static AppContext instance;
	private static String appUserAgent;
	public static RequestQueue mQueue;

	@Override
	public void onCreate() {
		// Start time, so the last line of onCreate can log how long startup took.
		long st = System.currentTimeMillis();
		// Must be assigned before getUid on the crash-log line, which reads preferences through
		// instance.
		instance = this;
		L.isDebug = false;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// The uid defaults to 0, so a logged-out start writes to "android_0_exception.log", and
		// uid 42 writes to "android_42_exception.log".
		String fileName = "android_" + getUid() + "_exception.log";
		try {
			// Opened in append mode, so earlier runs' output is kept until uploadLog sends and
			// deletes files ending in "log" from this folder.
			PrintStream p = new PrintStream(new FileOutputStream(new File(Config.CRASH_PATH + fileName), true));
			System.setErr(p);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		initImageLoader();
		updateUrlConfig();
		// Runs after the config load and before initDB; setSession inside it needs the
		// CookieSyncManager that initCookie creates first.
		initCookie();
		L.d(TAG, "package name " + getPackageName() + " process name " + getCurProcessName(instance));
		initDB();
		L.d(TAG, "oncreate app context " + (System.currentTimeMillis() - st));
	}

	/**
	 * Works in two stages: a synchronous parse of the saved or bundled config, then an
	 * asynchronous fetch whose body goes through updateSavedUrlConfig. If the first stage throws,
	 * URL_CONFIG keeps its previous value, and the fetch still runs.
	 */
	public static void updateUrlConfig() {
		try {
			URL_CONFIG = new JSONObject(getSavedUrlConfig());
		} catch (Exception e) {
			e.printStackTrace();
			L.lp("init url config exception ", e.getLocalizedMessage());
			// Writes the accumulated exePath trail with the error and empties the buffer.
			L.Log2File(getAndClearExePath(), "initError");
		}
		getMQueue().add(new StringRequest(Request.Method.GET, "https://www.site.example/app/urlConfig.json", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				updateSavedUrlConfig(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				L.e("load url config error " + volleyError.getLocalizedMessage());
			}
		}) {

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed;
				try {
					parsed = new String(response.data, "utf-8");
				} catch (UnsupportedEncodingException e) {
					parsed = new String(response.data);
				}
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		});
	}

	/**
	 * Gives each user a separate database file, for example "bequ_42.db" for uid 42 and
	 * "bequ_0.db" when logged out. Disposing an already initialized ActiveAndroid first lets this
	 * run again to switch files after the uid changes.
	 */
	public static void initDB() {
		if (Cache.isInitialized()) {
			ActiveAndroid.dispose();
		}
		String dbName = "bequ_" + getUid() + ".db";
		Configuration config = new Configuration.Builder(instance).setDatabaseName(dbName).setDatabaseVersion(15).setModelClasses(Image.class, Group.class,
				ChatThread.class, Chat.class, PushMsg.class, Message.class, ChatMsg.class, User.class).create();
		ActiveAndroid.initialize(config, true);
		L.d("ActiveAndroid", "init db " + ActiveAndroid.getDatabase().getPath());
	}
	
	/**
	 * Fetches info for currentGid, saves the parsed Group and passes it to the callback. The
	 * callback runs only when the code field equals the string "SUCCESS". Other codes, parse
	 * errors and network errors never reach it.
	 */
	public static void updateGroupDB(final GCallback callBack){
		RequestQueue mQueue = AppContext.getMQueue();
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				L.d(TAG, "result " + response);
				try {
					long st = System.currentTimeMillis();
					JSONObject msg = new JSONObject(response);
					// Only the string "SUCCESS" matches here; checkIsSuccess also accepts the
					// numeric code.
					if ("SUCCESS".equals(msg.get("code"))) {
						Group group = Group.convert2Group((msg.getJSONObject("results").getString("group")));
						L.d(TAG, "group " + group);
						group.save();
						if(callBack!=null){
							callBack.call(group);
						}
					}
					L.d(TAG, "update group cost " + (System.currentTimeMillis() - st));
				} catch (Exception e) {
					// Any exception while parsing or saving shows a short toast and is logged; it
					// is not rethrown.
					T.showShort(AppContext.instance, "获取圈子信息出错");
					e.printStackTrace();
					L.lp("获取圈子信息出错", e.getLocalizedMessage());
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
		String groupUrl = URLHelper.GroupInfo(AppContext.currentGid);
		mQueue.add(new StringRequest(groupUrl, listener, errorListener));
	}

	/**
	 * Registers an https scheme that uses the platform's default certificate and host name checks.
	 */
	public static void registerHttpsScheme(DefaultHttpClient httpClient) {
		// Exceptions are printed and swallowed, so the client keeps its scheme registry as it was
		// if registration fails.
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 初始化ImageLoader
	 */
	private void initImageLoader() {
		// Memory cache is an LRU of 15 * 1024 * 1024 = 15,728,640 bytes, holding one size per
		// image, with decodes capped at 640x480 in memory and 800x600 on disk. Three loader
		// threads run at NORM_PRIORITY - 1, which is 4. LIFO order loads the most recently
		// requested image first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory().threadPoolSize(3).memoryCache(new LruMemoryCache(15 * 1024 * 1024)).memoryCacheExtraOptions(640, 480) // maxwidth, maxheight
				.diskCacheFileNameGenerator(new MD5Generator()).diskCacheExtraOptions(800, 600, null)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Called from updateGroupDB's response listener, only after the group has been saved.
	 */
	public interface GCallback {
		public void call(Group group);
	}

	@Override
	public void onTerminate() {
		L.d(TAG, "onTerminate");
		ActiveAndroid.dispose();
	}

	/**
	 * Returns the cookie header snapshot that setSession stored, or "" after clearLoginStatus or
	 * before any session.
	 */
	public static String getCookie() {
		return (String) SPUtils.get(instance, "Cookie", "");
	}

	/** The saved destination page data: JSON with "banner" and "slot". */
	public static String getDestString() {
		return (String) SPUtils.get(instance, "destString", "");
	}

	/**
	 * Turns cookie acceptance on and starts syncing, then re-applies the saved sso, uid and nick,
	 * so WebView pages see the login after a restart.
	 */
	private void initCookie() {
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		setSession(getSso(), getUid(), getUnick());
	}

	public PackageInfo getPackageInfo() {
		// Never returns null: if the lookup fails, an empty PackageInfo is returned, whose
		// versionName is null and versionCode 0.
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (info == null)
			info = new PackageInfo();
		return info;
	}

	/**
	 * Persists the three login values, then rewrites the WebView cookies from them.
	 */
	public static void setLoginStatus(String _sso, Long _uid, String _unick) {
		L.d("login with :" + _uid + " " + _unick);
		L.d("当前ctx: " + instance);
		SPUtils.put(instance, "sso", _sso);
		SPUtils.put(instance, "uid", _uid);
		SPUtils.put(instance, "unick", _unick);
		setSession(_sso, _uid, _unick);
	}

	public static void setSession() {
		L.d(TAG, "webview init session");
		// Re-applies whatever login values are saved in preferences.
		setSession(getSso(), getUid(), getUnick());
	}

	/**
	 * An empty sso only logs an error and leaves existing cookies untouched. Otherwise every
	 * cookie is removed first, and then sso, uid, unick and device cookies are written for the
	 * site domain. All four share one tail with path "/" and an expiry one month from now.
	 */
	public static void setSession(String sso, Long uid, String unick) {
		if (StringUtils.isEmpty(sso)) {
			L.e(TAG, "empty sso!!!");
		} else {
			CookieManager.getInstance().removeAllCookie();
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, 1); // 1 month
			// US locale keeps weekday and month names in English, and the GMT zone matches the
			// literal 'GMT' suffix, whatever the device settings are.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String expires_time = sdf.format(calendar.getTime());
			try {
				StringBuilder tail = new StringBuilder();
				tail.append("Domain=.site.example; ").append("Path=/;").append("Expires=" + expires_time + ";");
				// Concatenating with "" turns a null value into the text "null" before encoding.
				StringBuilder sb = new StringBuilder().append("sso=" + URLEncoder.encode("" + sso, "utf-8") + ";").append(tail);
				CookieManager.getInstance().setCookie(".site.example", sb.toString());
				StringBuilder sb1 = new StringBuilder().append("uid=" + URLEncoder.encode("" + uid, "utf-8") + ";").append(tail);
				CookieManager.getInstance().setCookie(".site.example", sb1.toString());
				// URLEncoder writes spaces as '+', so they are changed to %20; a nick "a b" is
				// stored as "a%20b".
				StringBuilder sb2 = new StringBuilder().append("unick=" + URLEncoder.encode("" + unick, "utf-8").replaceAll("\\+", "%20") + ";")
						.append(tail);
				CookieManager.getInstance().setCookie(".site.example", sb2.toString());
				StringBuilder sb3 = new StringBuilder().append("device=android;").append(tail);
				CookieManager.getInstance().setCookie(".site.example", sb3.toString());
				// Flushes the new cookies, then saves the combined cookie header for the domain
				// under "Cookie" for getCookie.
				CookieSyncManager.getInstance().sync();
				SPUtils.put(instance, "Cookie", "" + CookieManager.getInstance().getCookie(".site.example"));

				L.d("settting cookies for uid " + uid);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public static void clearLoginStatus(String clearReason) {
		// The detail string is built before the uid is removed, so it still names the user who is
		// leaving.
		String detail = "" + getUid() + "exit at " + TimeUtil.getGMTDate() + " reason " + clearReason;
		Client.sendStatistics("clearLoginStatus", 0L, detail);
		SPUtils.remove(instance, "sso");
		SPUtils.remove(instance, "uid");
		SPUtils.remove(instance, "unick");
		SPUtils.remove(instance, "Cookie");
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * A random UUID created on first use and kept in preferences; clearLoginStatus does not remove
	 * it, so it survives logout. getUserAgent appends it.
	 */
	public String getAppId() {
		String uniqueID = (String) SPUtils.get(instance, "conAppUniqueId", "");
		if (StringUtils.isEmpty(uniqueID)) {
			uniqueID = UUID.randomUUID().toString();
			SPUtils.put(instance, "conAppUniqueId", uniqueID);
		}
		return uniqueID;
	}

	public static boolean isLogin() {
		// Login is judged by a non-empty sso alone; uid and nick are not checked.
		L.d(TAG, "sso set " + !StringUtils.isEmpty(getSso()));
		return !StringUtils.isEmpty(getSso());
	}

	public static String getSso() {
		return (String) SPUtils.get(instance, "sso", "");
	}

	public static Long getUid() {
		// Defaults to 0 when no uid has been saved.
		return (Long) SPUtils.get(instance, "uid", 0L);
	}

	public static String getUnick() {
		return (String) SPUtils.get(instance, "unick", "");
	}

	/** App 全局共享的网络请求队列 */
	public static RequestQueue getMQueue() {
		// Created on first use with the application instance as Context; every later call returns
		// the same queue.
		if (mQueue == null)
			mQueue = Volley.newRequestQueue(instance);
		return mQueue;
	}

	/**
	 * Asks for at most 300 running services and compares each full class name exactly.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(300);

		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Returns true when Build has a hasSmartBar method. If that reflective lookup throws, it falls
	 * back to matching three device codenames.
	 */
	public static boolean isMeizu() {
		boolean autoHideSoftBar = false;
		try {
			Class<?> buildClass = Class.forName("android.os.Build");
			buildClass.getMethod("hasSmartBar");
			autoHideSoftBar = true;
		} catch (Exception e) {
			String devices = Build.DEVICE;
			if (devices.equals("mx2") || devices.equals("mx") || devices.equals("m9")) {
				autoHideSoftBar = true;
			}
		}
		return autoHideSoftBar;
	}

	/**
	 * Creates the entry if it is missing, then overwrites its start time, so a repeated start for
	 * the same URL restarts the timing.
	 */
	public static void setStatStart(String url, long start) {
		Stat stat=statMap.get(url);
		if(stat==null)
			statMap.put(url, new Stat());
		statMap.get(url).startTS=start;
		L.d(TAG,"stat url"+url+String.valueOf(statMap.get(url)));
	}

	/**
	 * With no recorded start, the start is set to the ready time, so ready 1500 gives startTS 1500
	 * and readyTS 1500, an elapsed time of 0.
	 */
	public static void setStatReady(String url, long ready) {
		Stat stat=statMap.get(url);
		if(stat==null){
			statMap.put(url, new Stat());
			statMap.get(url).startTS=ready;
		}
		statMap.get(url).readyTS=ready;
		L.d(TAG,"stat url ready"+url+String.valueOf(statMap.get(url)));
	}

	/**
	 * Removes as it returns, so each entry is read once; a second call for the same URL returns
	 * null.
	 */
	public static Stat getStat(String url) {
		return statMap.remove(url);
	}

	public static UMSocialService getUMSS() {
		if (mController == null) {
			mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		}
		return mController;
	}

	/**
	 * Created and registered with the app id on first call; later calls reuse the same handle.
	 */
	public static IWXAPI getWxApi() {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(instance, "YOUR_WECHAT_APP_ID", false);
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}
		return wxApi;
	}

	public static Tencent getQQApi() {
		if (qqApi == null) {
			qqApi = Tencent.createInstance("YOUR_QQ_APP_ID", instance);
		}
		return qqApi;
	}

	/** 从 manifest 的 UMENG_CHANNEL 读取渠道 */
	public static String getChannel() {
		// The result of "" + ch is cached. A missing key or a failed lookup leaves ch null, and
		// the cached text "null" is non-empty, so the lookup is not repeated.
		if (StringUtils.isEmpty(channel)) {
			Object ch = null;
			try {
				ch = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA).metaData
						.get("UMENG_CHANNEL");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			channel = "" + ch;
		}
		return channel;
	}

	public static String getUserAgent() {
		// Built once, for example ".../2.1_21/Android/4.4/MX3/<app id>" for version name 2.1, code
		// 21, release 4.4 and model MX3, with the site name as the first segment.
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("site.example");
			ua.append('/' + instance.getPackageInfo().versionName + "_" + instance.getPackageInfo().versionCode);// App版本
			ua.append("/Android");// 手机系统平台
			ua.append("/" + android.os.Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + android.os.Build.MODEL); // 手机型号
			ua.append("/" + instance.getAppId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * 提交日志
	 */
	public static void uploadLog() {
		// Runs only on Wi-Fi, and starts one thread per file in the crash folder whose name ends
		// in "log", including the stderr file that onCreate appends to.
		L.d(TAG, "uploadLog ");
		StringBuffer sb = new StringBuffer("uploadLog");
		if (NetworkUtil.checkNetworkType(instance).equals("wifi")) {
			L.lp(sb, "network", "wifi");
			File dir = new File(Config.CRASH_PATH);
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith("log");
				}
			});
			if (files != null) {
				for (final File f : files) {
					L.lp(sb, f.getName());
					new Thread(new Runnable() {
						@Override
						public void run() {
							Looper.prepare();
							uploadFile(f.getPath());
							Looper.myLooper().quit();
							Looper.loop();
						}
					}).start();
				}
				L.lp(sb, "finish");
				L.d(TAG, sb.toString());
			}
		}
	}

	/**
	 * Builds a multipart/form-data body by hand: opening boundary, part headers with the
	 * timestamped name, a blank line, the file bytes in 1024-byte chunks, and the closing boundary
	 * "--*****--".
	 */
	private static void uploadFile(final String crashFile) {
		File uploadFile = new File(crashFile);
		Log.d(TAG, "startUpload" + uploadFile.getPath());
		String end = "\r\n";
		String Hyphens = "--";
		try {
			String boundary = "*****";
			// A timestamp prefix is added to the file name and also passed to uploadLogURL.
			String filename = TimeUtil.format2String(System.currentTimeMillis()) + "_" + uploadFile.getName();
			URL url = new URL(URLHelper.uploadLogURL(filename));
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(Hyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; " + "name=\"file\";filename=\"" + filename + "\"" + end);
			ds.writeBytes("Content-Type: text/plain" + end);
			ds.writeBytes(end);

			FileInputStream fStream = new FileInputStream(uploadFile);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(end);
			ds.writeBytes(Hyphens + boundary + Hyphens + end);
			fStream.close();

			ds.flush();
			// Reading the reply waits for the server; an HTTP error status makes getInputStream
			// throw, which lands in the catch below.
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			L.d(TAG, "上传成功");
			ds.close();
			// Deletion happens only after the reply was read without an exception, so a failed
			// upload leaves the file for the next uploadLog.
			uploadFile.delete();
		} catch (Exception e) {
			L.e("上传失败" + e.getMessage());
		}
	}

	/**
	 * Caches the version name of the fixed package. A failed lookup or empty name caches "", which
	 * counts as empty, so the lookup is tried again on the next call.
	 */
	public static String getCurrentVersion() {
		if (StringUtils.isEmpty(AppVersion)) {
			String version = "";
			try {
				PackageInfo packageInfo = instance.getPackageManager().getPackageInfo("com.pelvovik.mobile", 0);
				version = packageInfo.versionName;
				if (TextUtils.isEmpty(version)) {
					version = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppVersion = version;
		}
		return AppVersion;
	}

	/**
	 * 获取最新消息
	 */
	public static void getMsg() {
		Log.d(TAG, "last msg time " + URLHelper.getMsg((Long) SPUtils.get(instance, lastMsgTime(), 0L)));
		if (isLogin()) {
			if (MessageManager.maxIds == null)
				messageManager.initMaxIds();
			if (Cache.isInitialized()) {
				getMQueue().add(new StringRequest(URLHelper.getMsg((Long) SPUtils.get(instance, lastMsgTime(), 0L)), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						L.d(TAG, "get msg " + response);
						long st = System.currentTimeMillis();
						try {
							JSONObject msg = new JSONObject(response);
							// A not-logged-in reply clears the login, stops the push service,
							// resets the message manager and broadcasts a logout action; parsing
							// then continues below.
							if (checkNotLogin(msg)) {
								clearLoginStatus("get msg");
								PushServiceV2.actionStop();
								messageManager.reset();
								Intent i = new Intent("com.pelvovik.mobile.logout");
								instance.sendBroadcast(i);
							}
							// getInt throws JSONException for a non-numeric code such as
							// "NOT_LOGIN", and the catch below absorbs it.
							if (msg.getInt("code") == BequCode.SUCCESS.code) {
								JSONObject results = msg.getJSONObject("results");
								// The next poll starts from this maxTime.
								SPUtils.put(instance, lastMsgTime(), results.getLong("maxTime"));
								JSONArray list = results.getJSONArray("list");
								List<Message> msgs = new LinkedList<Message>();
								for (int i = 0; i < list.length(); i++) {
									Message mb = Message.parse(list.getString(i));
									msgs.add(mb);
								}
								// Sorts by Message's natural order before handing the batch to the
								// manager.
								Collections.sort(msgs);
								messageManager.addMsgs(msgs);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						L.d(TAG, "query cost: " + (System.currentTimeMillis() - st));
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						L.e(TAG, "error " + SPUtils.get(instance, lastMsgTime(), 0L));
						volleyError.printStackTrace();
					}
				}));
			}
		}

	}

	/**
	 * Shared by getMsg for initializing max ids, adding messages and resetting on logout.
	 */
	public static MessageManager messageManager = new MessageManager();

	/**
	 * Accepts the code as its name or as the numeric code in decimal text, since getString
	 * converts a number to a string; it throws if there is no "code" key.
	 */
	public static boolean checkNotLogin(JSONObject msg) throws JSONException {
		String code = msg.getString("code");
		return "NOT_LOGIN".equals(code) || String.valueOf(BequCode.NOT_LOGIN.code).equals(code);
	}

	public static boolean checkIsSuccess(JSONObject msg) throws JSONException {
		String code = msg.getString("code");
		return "SUCCESS".equals(code) || String.valueOf(BequCode.SUCCESS.code).equals(code);
	}

	/**
	 * Per-user preferences key, for example "lastMsgTime42" for uid 42.
	 */
	private static String lastMsgTime() {
		return "lastMsgTime" + getUid();
	}

	/**
	 * Trail text appended to by other code and drained by getAndClearExePath into error logs.
	 */
	public static StringBuffer exePath = new StringBuffer();

	public static String getAndClearExePath() {
		String ep = exePath.toString();
		exePath.setLength(0);
		return ep;
	}

	public static String currentURL = "";

	public static boolean reloadGroupIndex = false;

	public void restart(int delay) {
		// Schedules Main to launch delay milliseconds from now on an RTC alarm, then ends the
		// process with status 2; a delay of 1000 relaunches about a second later.
		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(instance, Main.class), 0);
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		manager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent); // delay 毫秒后重启应用
		System.exit(2);
	}

	public static void updateSavedUrlConfig(String urlConfig) {
		// Empty input is ignored. Otherwise the text is stored before it is parsed, and a
		// JSONException leaves URL_CONFIG unchanged.
		if (!StringUtils.isEmpty(urlConfig)) {
			L.d(TAG, "update url config to " + urlConfig);
			SPUtils.put(instance, "url_black", urlConfig);
			try {
				URL_CONFIG = new JSONObject(urlConfig);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getSavedUrlConfig() throws IOException {
		// Preferences are checked first; only when they hold nothing is the bundled urlConfig.json
		// asset read. IOException from the asset reaches updateUrlConfig's catch.
		String config = (String) SPUtils.get(instance, "url_black", "");
		L.lp("get url config sp", config);

		if (StringUtils.isEmpty(config)) {
			L.lp("init url config from assert");
			config = StringUtils.readInputStream(instance.getAssets().open("urlConfig.json"));
		}
		return config;
	}

	public static boolean isInBlackList(String url)  {
		try {
			// Plain substring match: an entry matches any URL that contains it. A null config or
			// missing key is caught, and the method returns false.
			JSONArray ja = (JSONArray) URL_CONFIG.get("historyBlackUrl");
			for (int i = 0; i < ja.length(); i++) {
				if (url.contains(ja.get(i).toString()))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isInWhiteList(String url)  {
		try {
			// Config entries are checked first, then the built-in URLHelper.whiteList. A URL that
			// matches neither is logged before the method returns false.
			JSONArray ja = (JSONArray) URL_CONFIG.get("whiteUrl");
			for (int i = 0; i < ja.length(); i++) {
				if (isUrlOf(url, ja.get(i).toString()))
					return true;
			}
			for (int i = 0; i < URLHelper.whiteList.length; i++) {
				if (isUrlOf(url, URLHelper.whiteList[i]))
					return true;
			}
			L.lp("try load url in black", url);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * True when the white list entry names the url's scheme and host ("https://www.travelapp.example"), its host
	 * for http or https ("www.site.example", "://www.site.example"), its scheme ("tel:") or the whole url.
	 */
	private static boolean isUrlOf(String url, String entry) {
		Uri u = Uri.parse(url);
		String host = "://" + u.getHost();
		return url.equals(entry) || entry.equals(u.getScheme() + ":") || entry.equals(u.getScheme() + host)
				|| ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && (entry.equals(host) || ("://" + entry).equals(host));
	}

	private String getCurProcessName(Context context) {
		// Finds the running process whose pid is this one; null if none matches. Used only for the
		// startup log.
		int pid = android.os.Process.myPid();

		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {

			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}
}
