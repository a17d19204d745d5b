/*
 * Robolectric tests for the push connection. Main starts PushServiceV2 with ACTION_START, and the
 * test builds the service itself from that recorded intent. fire finds the alarms the service
 * schedules in the shadow AlarmManager and delivers them: RECONNECT first connects, and once the
 * server sees the client, KEEPALIVE becomes deliverable. The tests check that a pushed chat
 * message becomes a notification and an answer, that a dropped connection is replaced on a single
 * event-loop thread, and that an ended session stops the service.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.idleUntil;
import static com.pelvovik.mobile.TestSupport.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.pushserver.handler.PushClientHandlerV2;
import com.pelvovik.pushserver.service.PushServiceV2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

import server.StubServer;

/** The push connection: started by Main, driven by its alarms, a push becomes a notification and an ANSWER. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers the intent of the service's scheduled alarm with the given action, as the system would. */
    static boolean fire(ServiceController<PushServiceV2> s, String action) {
        // Scans the scheduled alarms and delivers the first whose saved intent carries the action,
        // through startCommand. It returns false when no such alarm is scheduled yet, which lets
        // idleUntil poll until the service has set it.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction())) {
                s.withIntent(i).startCommand(0, 0);
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushOfANewMessageRaisesNotificationAndIsAnswered() throws Exception {
        StubServer server = TestSupport.server();
        JSONObject b = MessagesTest.as(MessagesTest.u()), a = MessagesTest.as(MessagesTest.u());
        Application app = RuntimeEnvironment.getApplication();
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
        // Robolectric only records the service start from Main's setup, so the test creates and
        // starts the service from that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushServiceV2.ACTION_START, start.getAction());
        ServiceController<PushServiceV2> s = Robolectric.buildService(PushServiceV2.class, start).create().startCommand(0, 1);
        // The START command must already have scheduled the reconnect alarm, which makes the
        // client connect.
        assertTrue(fire(s, PushServiceV2.ACTION_RECONNECT));
        // connected: CLIENT_CONNECT reached the server and the keepalive alarm (heartbeat) is set
        idleUntil(() -> server.connected(a.optLong("uid")) && fire(s, PushServiceV2.ACTION_KEEPALIVE));

        // b sends a a chat message, which the server pushes to a's connection.
        MessagesTest.chat(b, a, "are you there");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONArray list = post(URLHelper.getMsg(0), a.getString("sso")).getJSONObject("results").getJSONArray("list");
        // The last entry of a's message list is the newest, so its mid identifies the pushed
        // message.
        String mid = list.getJSONObject(list.length() - 1).getString("mid");
        // The server records the mid once the client answers the push. Exactly one notification
        // must be shown by then.
        idleUntil(() -> server.answers().contains(mid) && shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getNotification(PushServiceV2.notification_push_id);
        assertEquals(b.getString("unick"), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("are you there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens Main on the messages page.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertEquals(URLHelper.WAP_MESSAGES(), open.getStringExtra("page_url"));

        // logging out on the user tab stops the service
        main.findViewById(R.id.log_out).performClick();
        assertEquals(PushServiceV2.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void afterADropTheReconnectKeepsAliveOnOneEventLoop() throws Exception {
        StubServer server = TestSupport.server();
        long uid = MessagesTest.as(MessagesTest.u()).getLong("uid");
        Application app = RuntimeEnvironment.getApplication();
        // A snapshot of the threads before the app starts, so only threads created by the push
        // client are counted later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<PushServiceV2> s = Robolectric.buildService(PushServiceV2.class, start).create().startCommand(0, 1);
        assertTrue(fire(s, PushServiceV2.ACTION_RECONNECT));
        idleUntil(() -> server.connected(uid) && fire(s, PushServiceV2.ACTION_KEEPALIVE));
        // Main resumes (START again), the connection drops, the reconnect alarm connects anew
        s.withIntent(start).startCommand(0, 2);
        server.drop(uid);
        // Waits until the client handler has logged something, taken as the sign that it saw the
        // drop.
        idleUntil(() -> !ShadowLog.getLogsForTag(PushClientHandlerV2.class.getName()).isEmpty());
        assertTrue(fire(s, PushServiceV2.ACTION_RECONNECT));
        idleUntil(() -> server.connected(uid) && fire(s, PushServiceV2.ACTION_KEEPALIVE));
        // the first connection's event loop thread ends
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("nioEventLoopGroup")).count() == 1);
    }

    @Test
    public void mainWithAnEndedSessionSignsOutAndStopsThePush() throws Exception {
        JSONObject a = MessagesTest.as(MessagesTest.u());
        // Stores a session value other than the one sign-in returned, keeping a's uid and
        // nickname. Main first starts the push and then signs out, which sends STOP.
        AppContext.setLoginStatus("gone", a.getLong("uid"), a.getString("unick"));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup();
        assertEquals(PushServiceV2.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        idleUntil(() -> !AppContext.isLogin());
        assertEquals(PushServiceV2.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }
}
