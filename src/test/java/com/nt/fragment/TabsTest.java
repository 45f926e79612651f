/*
 * Drives MainActivity's apps, contacts and me tabs through the shared AppSession rule, which logs
 * a user in, opens the main screen and waits for background work. Each test picks a tab with
 * tab(), reads rows or tiles straight from the adapters, clicks them, and checks the Intent that
 * Robolectric records as the next started activity. Where a launch waits on an asynchronous
 * lookup, the session's started() helper supplies that Intent. The helper text() reads a
 * TextView's string from a row or tile. The helper click() performs a list item click and returns
 * the activity it started.
 */
package com.nt.fragment;

import static com.nt.AppSession.await;
import static com.nt.AppSession.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nt.AppSession;
import com.nt.R;
import com.nt.activity.AppSettingActivity;
import com.nt.activity.ClusterActivity;
import com.nt.activity.ColleagueActivity;
import com.nt.activity.DepartmentActivity;
import com.nt.activity.DownLoadActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.activity.SettingActivity;
import com.nt.activity.SubordinateActivity;
import com.nt.activity.TagActivity;
import com.nt.activity.TeamMMTActivity;
import com.nt.activity.TrackActivity;
import com.nt.activity.UserSecretActivity;
import com.nt.db.DBManager;
import com.nt.utils.SPUtils;
import com.nt.web.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The apps, contacts and me tabs of MainActivity, driven as a user would, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Every test goes through this rule: login picks the user, and main opens MainActivity for
     * that user, so login must come first.
     */
    @Rule
    public final AppSession s = new AppSession();

    @Test
    public void appsTabListsGrantedMenusAndOpensThem() throws Exception {
        s.login("10004"); // granted the home rows' apps, 018 and 036; every user has the sign-on apps
        MainActivity main = s.main();
        // Menu permission rows arrive asynchronously. Waiting until the permission table holds
        // 10004's row for app 018 keeps the list from being read before it is filled.
        await(() -> DBManager.instance(s.app).getMenuItemPowerTable().queryMenuItemsByAPPCode("10004", "018") != null);
        tab(main, R.id.tv_tab_second);
        // The apps tab is reached as the grandparent of its arrange button, and the list, grids
        // and buttons below are all looked up inside that view.
        View tab = (View) main.findViewById(R.id.ib_arrange).getParent().getParent();
        ListView list = tab.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        // getView with a null convertView inflates a fresh row for every position, so the names
        // can be read without laying out the ListView.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.tv_app_name));
        }
        // The expected order is the adapter's order, not an alphabetical one, so any change to the
        // apps granted to 10004 changes this string.
        assertEquals("[生产经营监控, 通知公告, 我的待办, 邮件, 费控, 工资条, 学习平台, 员工商城, 合同法务系统, ERP系统]", names.toString());

        // A plain web app starts WebViewActivity at once. Its url carries the employee number and
        // the user token saved at login, so the token part is read back from SPUtils instead of
        // being written out.
        Intent page = click(main, list, names.indexOf("通知公告"));
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://portal.example/portal/getMoreAnno?empno=10004&imServer=10004&specialUserToken="
                + SPUtils.getSPString(s.app, "userToken"), page.getStringExtra("url"));
        assertEquals("018", page.getStringExtra("appCode"));
        // single sign-on: the page opens with the key the server hands out
        list.performItemClick(list.getChildAt(0), names.indexOf("工资条"), 0);
        page = s.started(); // once the sign-on lookup answers
        // The key differs per request, so only its shape is checked: 32 lowercase hex characters,
        // then a numeric offset.
        assertTrue(page.getStringExtra("url").matches(".*/\\?fNumber=[0-9a-f]{32}&offset=\\d+"));
        assertEquals("工资条", page.getStringExtra("title"));
        // This sign-on app gets a url that ends in the login name rather than a key.
        list.performItemClick(list.getChildAt(0), names.indexOf("费控"), 0);
        assertTrue(s.started().getStringExtra("url").endsWith("/weixin/#/scnt_oAuth?loginname=10004"));
        // the monitor app is not installed: offer its download
        list.performItemClick(list.getChildAt(0), names.indexOf("生产经营监控"), 0);
        // The download offer is a dialog, and only its yes button starts DownLoadActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(DownLoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // tiles, by node, remembered for this user
        tab.findViewById(R.id.ib_arrange).performClick();
        // Arranging hides the list and saves rem_arrange_ plus the user number as true, so the
        // tile view is tied to this user.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(SPUtils.getSPBoolean(s.app, "rem_arrange_10004"));
        ViewGroup admin = tab.findViewById(R.id.gv_admain), personal = tab.findViewById(R.id.gv_personal);
        GridView workflow = tab.findViewById(R.id.gv_workflow);
        // Tiles are split across three grids by node: two admin tiles, a workflow grid and seven
        // personal tiles.
        assertEquals(2, ((GridView) admin).getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_workflow).getVisibility());
        // Tiles are inflated from the adapters with a null convertView, like the list rows above.
        View work = workflow.getAdapter().getView(0, null, workflow);
        assertEquals("我的待办", text(work, R.id.grid_tv_name));
        // A tile launches its app the same way a list row does, so app 036 is checked through the
        // appCode extra.
        work.performClick();
        assertEquals("036", s.started().getStringExtra("appCode"));
        assertEquals(7, ((GridView) personal).getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_personal).getVisibility());
        View tile = ((GridView) personal).getAdapter().getView(2, null, personal);
        assertEquals("工资条", text(tile, R.id.grid_tv_name));
        tile.performClick();
        // The sign-on tile's launch waits on the same lookup as the list row, which is why
        // s.started() is used here.
        assertEquals("01003", s.started().getStringExtra("appCode"));
        // A second press toggles back from tiles to the list.
        tab.findViewById(R.id.ib_arrange).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());

        tab.findViewById(R.id.ib_setting).performClick();
        assertEquals(AppSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredSessionGetsNoAppsAndNoConnection() throws Exception {
        s.login("10004");
        // Overwriting the saved token before the main screen opens makes both the app-list request
        // and the key request fail. Each failure shows its own toast, and the test waits for both.
        SPUtils.put(s.app, "userToken", "expired");
        MainActivity main = s.main();
        await(() -> ShadowToast.showedToast("获取应用失败,请重试!!!") && ShadowToast.showedToast("获取秘钥失败，请重试"));
        tab(main, R.id.tv_tab_second);
        View tab = (View) main.findViewById(R.id.ib_arrange).getParent().getParent();
        // With no apps fetched, the list still has an adapter, but it holds zero rows.
        assertEquals(0, ((ListView) tab.findViewById(R.id.list_view)).getAdapter().getCount());
        // No service start is recorded when the session has expired.
        assertEquals(null, shadowOf(s.app).getNextStartedService());
    }

    /**
     * performItemClick dispatches by position. The first visible child is passed only as the view
     * argument, and the result is null if the click started no activity.
     */
    private static Intent click(MainActivity main, ListView list, int position) {
        list.performItemClick(list.getChildAt(0), position, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void contactsTabFetchesOnceAndOpensCards() throws Exception {
        MainActivity main = s.login("10001").main();
        // Takes the service start recorded when the main screen opened, before the contacts tab is
        // shown.
        s.startedService();
        tab(main, R.id.tv_tab_third);
        // Opening the tab shows a loading toast while the roster is fetched.
        assertEquals("数据获取中...", ShadowToast.getTextOfLatestToast());
        // The roster's RecyclerView is the first child of the isv_roster container.
        RecyclerView roster = (RecyclerView) ((ViewGroup) main.findViewById(R.id.isv_roster)).getChildAt(0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = roster.getAdapter();
        // Seven items means three letter headers and four contacts.
        await(() -> adapter.getItemCount() == 7);
        List<String> rows = new ArrayList<>();
        View lina = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are bound by hand with createViewHolder and bindViewHolder because the
            // RecyclerView has not been laid out. Header rows carry tv_index, and contact rows
            // carry tv_nick.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(roster, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView index = holder.itemView.findViewById(R.id.tv_index);
            rows.add(index != null ? index.getText().toString() : text(holder.itemView, R.id.tv_nick));
            // Keeps the bound view of the contact to be clicked below.
            lina = "李娜".equals(rows.get(i)) ? holder.itemView : lina;
        }
        assertEquals("[L, 李娜, 刘洋, W, 王强, Z, 张伟]", rows.toString());
        lina.performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalDetailsActivity.class.getName(), card.getComponent().getClassName());
        // The card opens with the clicked contact's jid, 10002.
        assertEquals("10002", card.getStringExtra("jid"));

        // Each entry id pairs by index with the activity it must start, so both arrays must keep
        // the same length and order.
        int[] entries = {R.id.ll_department, R.id.ll_cluster, R.id.ll_subordinate, R.id.ll_colleague};
        Class<?>[] opens = {DepartmentActivity.class, ClusterActivity.class, SubordinateActivity.class, ColleagueActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void meTabShowsMeAndOpensMyPages() throws Exception {
        s.login("10001");
        // A head image url is saved before the main screen opens, so the me tab loads it when
        // shown.
        SPUtils.put(s.app, "account_head_url", "http://imfile.corp.example:8180/resource/app/startpage.png");
        MainActivity main = s.main();
        tab(main, R.id.tv_tab_fourth);
        assertEquals("张伟", text(main.getWindow().getDecorView(), R.id.tv_nickname));
        assertEquals("示例集团", text(main.getWindow().getDecorView(), R.id.tv_org));
        ImageView head = main.findViewById(R.id.iv_head);
        // The image loader sets the drawable asynchronously. A RoundedDrawable shows that the
        // rounded displayer ran on the loaded image.
        await(() -> head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        head.performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalDetailsActivity.class.getName(), card.getComponent().getClassName());
        // The head opens the logged-in user's own card, jid 10001.
        assertEquals("10001", card.getStringExtra("jid"));
        int[] entries = {R.id.ll_setting, R.id.ll_team_management, R.id.ll_tag, R.id.ll_track, R.id.ll_user_secret};
        Class<?>[] opens = {SettingActivity.class, TeamMMTActivity.class, TagActivity.class, TrackActivity.class, UserSecretActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Fails with ClassCastException if the id is not a TextView and with NullPointerException if
     * the view lacks it.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
