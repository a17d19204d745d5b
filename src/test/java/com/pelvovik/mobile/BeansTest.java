package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.post;
import static org.junit.Assert.*;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.pelvovik.mobile.bean.Attach;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.common.URLHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Server JSON into Group and Attach; the per-user database that keeps groups. */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

    private static long newGroup(String sso, String name) throws Exception {
        return post(URLHelper.CREATE_GROUP_V1, sso, "gtype", "1", "auth_type", "0", "name", name, "brief", "b",
                "logo", "l").getJSONObject("results").getLong("id");
    }

    @Test
    public void initDbOpensTheUsersDbAndUpdateGroupDbKeepsTheGroup() throws Exception {
        JSONObject me = TestSupport.signIn("db" + System.nanoTime() + "@t.example");
        long uid = me.getLong("uid");
        assertTrue(ActiveAndroid.getDatabase().getPath().endsWith("/bequ_" + uid + ".db"));
        AppContext.currentGid = newGroup(me.getString("sso"), "Lake");
        Group[] got = new Group[1];
        AppContext.updateGroupDB(g -> got[0] = g);
        TestSupport.idleUntil(() -> got[0] != null);
        AppContext.initDB();
        Group g = new Select().from(Group.class).where("gid = ?", AppContext.currentGid).executeSingle();
        assertEquals("Lake", g.getName());
        assertEquals(1, g.getMember_count());
        assertTrue(g.isMember(uid));
        TestSupport.signIn("db2" + System.nanoTime() + "@t.example");
        assertNull(new Select().from(Group.class).where("gid = ?", AppContext.currentGid).executeSingle());
    }

    @Test
    public void groupsAndAttachesConvertFromServerJson() throws Exception {
        JSONObject me = TestSupport.signIn("cv" + System.nanoTime() + "@t.example");
        String sso = me.getString("sso");
        long gid = newGroup(sso, "One");
        newGroup(sso, "Two");
        List<Group> gs = Group.convert2Groups(post(URLHelper.UserGroups(me.getLong("uid"), 0, 100), sso)
                .getJSONObject("results").getString("groups"));
        assertEquals(2, gs.size());
        assertEquals("One", gs.get(0).getName());
        assertEquals(gid, gs.get(0).getGid().longValue());

        post(URLHelper.POST_THREAD_V1, sso, "gid", "" + gid, "content", "c", "attach", "[{\"type\":3,\"value\":\"a.jpg\"}]");
        String attach = post(URLHelper.ThreadAll(gid, 0L, 10), sso).getJSONArray("results").getJSONObject(0)
                .getString("attach");
        List<Attach> as = Attach.convert2Attachs(attach);
        assertEquals(1, as.size());
        assertEquals(3, as.get(0).getType());
        assertEquals("a.jpg", as.get(0).getValue());
        assertTrue(Attach.convert2Attachs("\"\"").isEmpty());
    }
}
