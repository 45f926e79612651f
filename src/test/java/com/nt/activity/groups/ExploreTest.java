package com.nt.activity.groups;

import static com.nt.activity.groups.Groups.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.nt.R;
import com.nt.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static void idle() throws Exception { for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50);} }
    @Test
    public void explore() throws Exception {
        Groups s = new Groups();
        try {
            org.greenrobot.eventbus.EventBus.getDefault().post(new com.nt.event.IContactsEvent(com.nt.event.IContactsEvent.EContactsAction.GET_ALL_CONTRACTS));
            Thread.sleep(1000);
            ClusterActivity list = s.open(ClusterActivity.class, new Intent(s.ctx, ClusterActivity.class));
            awaitText(list, "研发群");
            tap(list, "创建群聊");
            ContactsActivity pick = s.next(list, ContactsActivity.class);
            tap(pick, "王强");
            tap(pick, "李娜");
            pick.findViewById(R.id.btn_creation).performClick();
            await(() -> pick.isFinishing());
            awaitText(list, "张伟、李娜、王强");
            tap(list, "张伟、李娜、王强");
            Intent chat = shadowOf(list).getNextStartedActivity();
            ClusterDetailsActivity d = s.open(ClusterDetailsActivity.class, new Intent(s.ctx, ClusterDetailsActivity.class).putExtra("from", 0).putExtra("groupId", chat.getStringExtra("jid")));
            awaitText(d, "共3人");
            System.out.println("DETAILS " + texts(d));
            tap(d, "群成员");
            MemberActivity m = s.next(d, MemberActivity.class);
            System.out.println("MEMBERS " + texts(m));
            tap(m, "操作");
            System.out.println("SHEET " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()==null?m:m));
            ShadowDialog.getLatestDialog().findViewById(R.id.rl_add).performClick();
            ContactsActivity add = s.next(m, ContactsActivity.class);
            System.out.println("ADD " + texts(add));
            tap(add, "刘洋");
            tap(add, "确定");
            await(() -> add.isFinishing());
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            back(add, m);
            idle();
            System.out.println("MEMBERS " + texts(m));
            tap(m, "操作");
            ShadowDialog.getLatestDialog().findViewById(R.id.rl_delete).performClick();
            idle();
            System.out.println("MEMBERS edit " + texts(m));
            android.widget.ListView lv = m.findViewById(R.id.list_view);
            for (int i = 0; i < lv.getChildCount(); i++) System.out.println(" row " + i + " " + ((android.widget.TextView) lv.getChildAt(i).findViewById(R.id.tv_title)).getText() + " sel " + lv.getChildAt(i).findViewById(R.id.ib_selected).getVisibility());
            android.view.View ib = lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.ib_selected);
            System.out.println("CLICK " + ib.hasOnClickListeners() + " " + ib.performClick());
            for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println(" item " + ((com.nt.bean.ContactsInfo) lv.getAdapter().getItem(i)).getfName() + " " + ((com.nt.bean.ContactsInfo) lv.getAdapter().getItem(i)).isSelected());
            tap(m, "删除");
            idle();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            System.out.println("MEMBERS " + texts(m));
            System.out.println("DETAILS " + texts(d));
            tap(d, "群管理员");
            ManagementActivity mg = s.next(d, ManagementActivity.class);
            System.out.println("MANAGERS " + texts(mg));
            tap(mg, "编辑");
            System.out.println("MANAGERS edit " + texts(mg));
            tap(mg, "+ 添加管理员");
            AddManagementActivity am = s.next(mg, AddManagementActivity.class);
            System.out.println("ADDMGR " + texts(am));
            android.widget.ListView al = am.findViewById(R.id.list_view);
            al.getChildAt(0).findViewById(R.id.ib_selected).performClick();
            tap(am, "完成");
            await(() -> am.isFinishing());
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            back(am, mg);
            idle();
            System.out.println("MANAGERS " + texts(mg));
            android.widget.ListView ml = mg.findViewById(R.id.list_view);
            ml.getChildAt(1).findViewById(R.id.ib_delete).performClick();
            idle();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            System.out.println("MANAGERS " + texts(mg));
            idle();
            System.out.println("DETAILS " + texts(d));
            tap(d, "群名称");
            EditActivity e = s.next(d, EditActivity.class);
            System.out.println("EDIT " + texts(e));
            ((EditText) e.findViewById(R.id.editText)).setText("新名字");
            tap(e, "保存");
            idle();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " fin " + e.isFinishing());
            idle();
            System.out.println("DETAILS " + texts(d));
            System.out.println("LIST " + texts(list));
            tap(d, "转让群组");
            ClusterTransferActivity t = s.next(d, ClusterTransferActivity.class);
            System.out.println("TRANSFER " + texts(t));
            android.widget.ListView tl = t.findViewById(R.id.list_view);
            tl.getChildAt(0).findViewById(R.id.ib_selected).performClick();
            tap(t, "确定");
            idle();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " fin " + t.isFinishing());
            System.out.println("DETAILS " + texts(d));
            tap(d, "群文件");
            ClusterFileActivity f = s.next(d, ClusterFileActivity.class);
            idle();
            System.out.println("FILES " + texts(f));
            tap(d, "退出群组");
            System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
            ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
            idle();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " fin " + d.isFinishing());
            System.out.println("LIST " + texts(list));
            String p; while ((p = s.toPeer.poll()) != null) System.out.println("PEER " + p);
        } catch (Throwable t) { t.printStackTrace(); throw t; } finally {
            s.end();
        }
    }
}
