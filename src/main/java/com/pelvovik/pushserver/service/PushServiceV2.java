/*
 * Android service that keeps a protobuf-over-TCP connection to a push server and shows each
 * received push message as a notification. Control enters through intents sent by the static
 * action helpers and handled in onStartCommand. ACTION_START schedules a repeating reconnect
 * alarm; each firing calls reconnectIfNecessary, which asks an HTTP endpoint for the server
 * address and connects on a dedicated handler thread. After a connect succeeds, it registers the
 * client and starts a ten-minute keepalive alarm that sends heartbeats. The volatile channel field
 * is shared by the handler thread, the intent handling and Netty's event loop through the
 * handler's callbacks.
 */
package com.pelvovik.pushserver.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.common.buf.PushMessage;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.NetworkUtil;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.pushserver.handler.PushClientHandlerV2;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import java.sql.Timestamp;
import java.util.Timer;

import org.json.JSONObject;

public class PushServiceV2 extends Service implements IPush {
    /**
     * Each id names one notification slot, so posting again with the same id replaces the earlier
     * notification instead of adding another.
     */
    public final static int notification_push_id = 209445;
    public final static int notification_chat_id = 19172449;
    public final static int notification_group_owner_id = notification_chat_id + 10;
    public final static int notification_reply_id = notification_chat_id + 20;
    public final static int notification_sys_id = notification_chat_id - 10;
    public static final String TAG = PushServiceV2.class.getSimpleName();
    public static final String THREAD_NAME = "PushService[" + TAG + "]";

    /**
     * The request codes keep the keepalive and reconnect PendingIntents distinct, so each alarm
     * can be looked up and cancelled on its own even though both target this service.
     */
    private static final int KEEPALIVE_ID = 1;
    private static final int RECONNECT_ID = 2;


    // Constants for the name of the intents (action names)
    public static final String ACTION_START = TAG + ".START";
    /**
     * Action names are the simple class name plus a suffix, for example "PushServiceV2.STOP", and
     * onStartCommand matches them with equals.
     */
    public static final String ACTION_STOP = TAG + ".STOP";
    public static final String ACTION_KEEPALIVE = TAG + ".KEEPALIVE";
    public static final String ACTION_RECONNECT = TAG + ".ACTION_RECONNECT";
    /**
     * Null until the first connect succeeds; volatile so an assignment made on the connect thread
     * is seen by the other threads that read it.
     */
    private volatile Channel channel = null;


    private AlarmManager mAlarmManager;
    private NotificationManager nm;
    private Timer timer;
    private Bootstrap bootstrap;
    private Handler mConnHandler;

    /**
     * Each helper routes its action through startService, so the work always runs in
     * onStartCommand, and the service is created first if it is not running.
     */
    public static void actionStart() {
        Intent i = new Intent(AppContext.instance, PushServiceV2.class);
        i.setAction(ACTION_START);
        AppContext.instance.startService(i);
    }

    public static void actionStop() {
        Intent i = new Intent(AppContext.instance, PushServiceV2.class);
        i.setAction(ACTION_STOP);
        AppContext.instance.startService(i);
    }

    public static void actionKeepalive() {
        Intent i = new Intent(AppContext.instance, PushServiceV2.class);
        i.setAction(ACTION_KEEPALIVE);
        AppContext.instance.startService(i);
    }

    public static void actionReconnect() {
        Intent i = new Intent(AppContext.instance, PushServiceV2.class);
        i.setAction(ACTION_RECONNECT);
        AppContext.instance.startService(i);
    }

    /**
     * The HandlerThread gives connect a looper off the main thread, where the blocking Netty
     * connect can wait without stalling the UI.
     */
    @Override
    public void onCreate() {
        L.d(TAG,"oncreate push service v2!");
        super.onCreate();
        long st= System.currentTimeMillis();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.start();
        mConnHandler = new Handler(thread.getLooper());

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        L.d(TAG, "service init ! cost:" + (System.currentTimeMillis()-st));
    }

    /**
     * A null intent is tolerated because a START_STICKY service may be restarted without one; an
     * unknown or null action does nothing. Without a network the reconnect is skipped, and the
     * repeating alarm tries again on its next firing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            L.i(TAG, "Received action of " + action);
            if (action == null) {
                L.i(TAG, "Starting service with no action\n Probably from a crash");
            } else if (action.equals(ACTION_START)) {
                L.i(TAG, "Received ACTION_START");

                start();
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_KEEPALIVE)) {
                keepAlive();
            } else if (action.equals(ACTION_RECONNECT)) {
                if (isNetworkAvailable()) {
                    reconnectIfNecessary();
                } else {
                    L.d(TAG, "network unreachable");
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The existence check keeps an already scheduled alarm from being reset; the first firing is
     * immediate, then every 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
     */
    public void startKeepAlive() {
        if (!hasScheduledKeepAlives()) {

            Intent i = new Intent();
            L.d(TAG, "start keepalive");
            i.setClass(this, PushServiceV2.class);
            i.setAction(ACTION_KEEPALIVE);
            PendingIntent pi = PendingIntent.getService(this, KEEPALIVE_ID, i, 0);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 60 * 1000L, pi);
        }
    }

    /**
     * The Intent must match the scheduled one in class, action and request code for getService to
     * return the same PendingIntent; cancelling pi too makes hasScheduledKeepAlives report false
     * afterwards.
     */
    private void stopKeepAlive() {
        L.d(TAG, "stop keepalive");
        Intent i = new Intent();
        i.setClass(this, PushServiceV2.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, KEEPALIVE_ID, i, 0);
        mAlarmManager.cancel(pi);
        pi.cancel();
    }

    /**
     * A heartbeat interrupted while waiting on the write schedules the reconnect alarm, which does
     * nothing if it is already scheduled.
     */
    private synchronized void keepAlive() {
        try {
            L.d(TAG, "sending keepalive");
            heartBeat();
        } catch (InterruptedException e) {
            this.startReconnect();
            L.d(TAG, "sending heart beat error");
            e.printStackTrace();
        }

    }

    private boolean isConnected() {
        boolean v = false;

        v = channel != null && channel.isActive();
        L.d(TAG, "isConnected" + v + " current channel： " + channel);
        return v;
    }

    /**
     * Any existing keepalive alarm is cleared so it is scheduled afresh after the next successful
     * connect; the reconnect alarm fires immediately and drives that connect.
     */
    private synchronized void start() {
        L.d(TAG, "start service at:" + new Timestamp(System.currentTimeMillis()).toString());
        if (hasScheduledKeepAlives()) {
            stopKeepAlive();
        }

        startReconnect();
    }

    /**
     * The previous event loop group is shut down before a new one is created, so each connect
     * attempt works on a fresh group and bootstrap.
     */
    private void initBoots() {
        if (bootstrap != null)
            bootstrap.config().group().shutdownGracefully();
        EventLoopGroup group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<Channel>() {

            @Override
            protected void initChannel(Channel ch) throws Exception {
                ChannelPipeline pipeline = ch.pipeline();

                // Inbound bytes are split on varint32 length prefixes and parsed as Command;
                // outbound Commands are serialized and then given a varint length prefix, so a
                // 300-byte message goes out with a 2-byte prefix. The handler sits last and sees
                // only decoded Commands.
                pipeline.addLast("frameDecoder", new ProtobufVarint32FrameDecoder());
                pipeline.addLast("protobufDecoder", new ProtobufDecoder(PushMessage.Command.getDefaultInstance()));

                pipeline.addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender());
                pipeline.addLast("protobufEncoder", new ProtobufEncoder());
                pipeline.addLast("handler", new PushClientHandlerV2(PushServiceV2.this));
            }
        });
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        // 2000 ms limits how long connect().sync() blocks before throwing when the server does not
        // answer.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000 * 2);
    }


    /**
     * Returns as soon as the HTTP request is queued; the response decides whether to stop the
     * service (not logged in) or to connect on mConnHandler, keeping the blocking socket work off
     * the response callback.
     */
    @Override
    public void connect() {


        try {
            L.d(TAG, "start connect push service");


            AppContext.getMQueue().add(new StringRequest(Request.Method.GET, "https://www.push-app.example/push/getPushServerAddress.htm", new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    L.d(TAG, "response " + response);

                    try {
                        JSONObject jObject = new JSONObject(response.trim());
                        if (AppContext.checkNotLogin(jObject)) {
                            actionStop();
                        } else if (AppContext.checkIsSuccess(jObject)) {
                            // "results" holds the push server as host:port
                            final String servers = jObject.getString("results");
                            mConnHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String server = "";
                                        try {
                                            initBoots();

                                            String[] parts = servers.split(":");
                                            // The old channel is disconnected before the field is
                                            // replaced, so the previous connection is not left
                                            // open once nothing refers to it.
                                            if (channel != null && channel.isActive()) {

                                                channel.disconnect();
                                            }
                                            // sync blocks the handler thread until the connection
                                            // is made or fails within the two-second timeout; a
                                            // failure throws and leaves channel holding its
                                            // previous value.
                                            channel = bootstrap.connect(parts[0], Integer.parseInt(parts[1])).sync().channel();

                                            // Registration must follow the assignment because
                                            // sendClientMsg writes to the channel field;
                                            // keepalives start only once a connection exists.
                                            sendClientMsg();
                                            startKeepAlive();
                                            L.i(TAG, "connected server successful:" + server);

                                            L.d(TAG, "channel" + channel);

                                        } catch (Exception e) {
                                            Log.w(TAG, "connect failed!!" + server);
                                            e.printStackTrace();
                                            // Returning here skips the success log below.
                                            return;
                                        }
                                        L.i(TAG, "Successfully connected and subscribed stop reconnect");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, "error " + volleyError);

                }
            }));


        } catch (Exception e) {
            Log.e(TAG, "start keepalives " + e.getLocalizedMessage());
        }
    }

    /**
     * Both alarms are cancelled before closing so no pending intent reopens the connection, and
     * then the whole process ends.
     */
    private synchronized void stop() {
        L.d(TAG, "stop service");
        stopKeepAlive();

        stopReconnect();
        disconnect();

        stopSelf();
        System.exit(0);
    }

    private void disconnect() {
        try {
            if (channel != null && channel.isActive()) {
                channel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A logged-out user stops the service through an intent; otherwise a new connect is started
     * only when there is no active channel.
     */
    private void reconnectIfNecessary() {
        if (!AppContext.isLogin()) {
            PushServiceV2.actionStop();
            return;
        }
        if (channel == null || channel == null || !channel.isActive()) {
            connect();

            if (channel != null) {
                channel.disconnect();
            }
        }
        else

        {
            L.d(TAG, " channel active " + (channel != null && channel.isActive()));
        }
    }

    /**
     * FLAG_NO_CREATE makes getService return null when no matching PendingIntent exists, so this
     * tests for a scheduled alarm without creating one.
     */
    private synchronized boolean hasScheduledKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, PushServiceV2.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, KEEPALIVE_ID, i, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    /**
     * Same lookup as hasScheduledKeepAlives, keyed on the reconnect action and RECONNECT_ID.
     */
    private synchronized boolean hasScheduledReconnect() {
        Intent i = new Intent();
        i.setClass(this, PushServiceV2.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, RECONNECT_ID, i, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    /**
     * A network class of -1 is taken to mean no usable network.
     */
    private boolean isNetworkAvailable() {

        return NetworkUtil.getNetworkClass(this) != -1;

    }

    private String fillUrl(String url) {
        if (!url.contains("http://")) {
            url = "http://www.push-app.example/" + url;
        }
        return url;
    }

    /**
     * The alarm first fires now and then every 1000 * 10 = 10000 ms; the check keeps repeated
     * calls from resetting the schedule.
     */
    public synchronized void startReconnect() {
        if (!PushServiceV2.this.hasScheduledReconnect()) {

            Intent i = new Intent();
            L.d(TAG, "start Reconnect");
            i.setClass(this, PushServiceV2.class);
            i.setAction(ACTION_RECONNECT);
            PendingIntent pi = PendingIntent.getService(this, RECONNECT_ID, i, 0);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 10, pi);
        } else {
            L.d(TAG, "already scheduled");
        }
    }

    public void stopReconnect() {

        L.d(TAG, "stop Reconnect");
        Intent i = new Intent();
        i.setClass(this, PushServiceV2.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, RECONNECT_ID, i, 0);
        mAlarmManager.cancel(pi);
        pi.cancel();
    }


    /**
     * Sends CLIENT_CONNECT with client type, network type, session token and uid; the builder is
     * passed as-is, and ProtobufEncoder builds it before writing.
     */
    @Override
    public void sendClientMsg() {
        channel.writeAndFlush(PushMessage.Command.newBuilder()
                .setCommandId(PushMessage.CommandId.CLIENT_CONNECT)
                .setClientInfo(PushMessage.ClientInfo.newBuilder()
                        .setClientType(PushMessage.ClientType.ANDROID)
                        .setNetworkType(PushMessage.NetworkType.valueOf(NetworkUtil.getNetworkClass(this)))
                        .setSso(AppContext.getSso())
                        .setUid(AppContext.getUid().longValue())
        ));
    }


    @Override
    public void pushMsg(PushMessage.Command msg) {
        broadCast(msg);
    }


    /**
     * The fixed notification id means each new push replaces the previous notification.
     * FLAG_UPDATE_CURRENT makes the reused PendingIntent (request code 0) carry the latest
     * page_url, which Main receives when the notification is tapped.
     */
    public void broadCast(PushMessage.Command msg) {

        // Titles arrive as bytes and are decoded as UTF-8.
        String main = msg.getPushMsg().getMainTitle().toStringUtf8();
        String subTitle = msg.getPushMsg().getSubTitle().toStringUtf8();
        String url = msg.getPushMsg().getUrl();

        Notification notification = new Notification(R.drawable.notice48, main, System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notice48);
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("page_url", url);
        PendingIntent pt = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(this, main, subTitle, pt);
        nm.notify(notification_push_id, notification);
    }

    /**
     * Replies with ANSWER and the same message id; sync waits until the write completes, and an
     * interruption is only logged.
     */
    @Override
    public void answer(PushMessage.Command msg) {
        try {
            channel.writeAndFlush(PushMessage.Command.newBuilder()
                    .setCommandId(PushMessage.CommandId.ANSWER)
                    .setMsgId(msg.getPushMsg()
                            .getMsgId()
                    )
                    .build()).sync();
            L.d(TAG, "answer " + msg.getPushMsg().getMsgId());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when not connected; an InterruptedException from the wait goes to keepAlive,
     * which schedules a reconnect.
     */
    @Override
    public void heartBeat() throws InterruptedException {
        if (isConnected()) {
            channel.writeAndFlush(PushMessage.Command.newBuilder()
                    .setCommandId(PushMessage.CommandId.HEART_BEAT)
                    .build()).sync();
            L.d(TAG, "send heartBeat");
        }
    }
}
