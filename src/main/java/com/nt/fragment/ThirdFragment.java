/*
 * Shows the contact roster in an indexed sticky list and links to department, group, subordinate,
 * colleague and search screens. onCreateView registers the fragment on the default EventBus and
 * fills rosterInfos from the local database. When nothing is stored, it posts a GET_ALL_CONTRACTS
 * event and shows a loading toast. The RETURN_GET_ALL_CONTRACTS reply arrives on the main thread,
 * replaces rosterInfos and posts message 1 to InnerHandler, which resets the adapter with the new
 * list. Tapping a contact opens its details with the employee number as the jid extra, and the
 * fragment unregisters from EventBus in onDestroy.
 */
package com.nt.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nt.R;
import com.nt.activity.ClusterActivity;
import com.nt.activity.ColleagueActivity;
import com.nt.activity.DepartmentActivity;
import com.nt.activity.GlobalSearchActivity;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.activity.SubordinateActivity;
import com.nt.adapter.StickyViewAdapter;
import com.nt.bean.ContactsInfo;
import com.nt.db.DBManager;
import com.nt.event.IContactsEvent;
import com.nt.view.indexlist.IndexStickyView;
import com.nt.view.indexlist.IndexStickyViewDecoration;
import com.nt.view.indexlist.listener.OnItemClickListener;
import com.nt.view.indexlist.listener.OnItemLongClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 联系人列表
 */
public class ThirdFragment extends Fragment implements View.OnClickListener, OnItemClickListener<ContactsInfo>, OnItemLongClickListener<ContactsInfo> {

    private StickyViewAdapter mAdapter;
    private List<ContactsInfo> rosterInfos = new ArrayList<>();
    /**
     * Created together with the fragment, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private final InnerHandler mHandler = new InnerHandler(this);

    /**
     * Static and holding only a weak reference, so a queued message does not keep the fragment
     * reachable; a message that arrives after the fragment is collected is dropped.
     */
    private static class InnerHandler extends Handler {
        private final WeakReference<ThirdFragment> mActivity;

        private InnerHandler(ThirdFragment fragment) {
            mActivity = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ThirdFragment activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 1 means rosterInfos has been refilled and the adapter must be reset
                    // with it.
                    case 1:
                        activity.mAdapter.reset(activity.rosterInfos);
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The check avoids registering twice when the view is recreated for the same fragment
        // instance, since unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View view = inflater.inflate(R.layout.fragment_third, container, false);
        IndexStickyView indexStickyView = view.findViewById(R.id.isv_roster);
        view.findViewById(R.id.ll_department).setOnClickListener(this);
        view.findViewById(R.id.ll_cluster).setOnClickListener(this);
        view.findViewById(R.id.ll_subordinate).setOnClickListener(this);
        view.findViewById(R.id.ll_colleague).setOnClickListener(this);
        view.findViewById(R.id.ib_invite).setOnClickListener(this);
        view.findViewById(R.id.rl_search).setOnClickListener(this);
        try {
            // 初始化Adapter
            DBManager.instance(getActivity()).getContactsInfoDb().queryContactsInfoList(rosterInfos);
            mAdapter = new StickyViewAdapter(getActivity(), rosterInfos, 0);
            indexStickyView.setAdapter(mAdapter);
            indexStickyView.addItemDecoration(new IndexStickyViewDecoration(getActivity()));
            // 设置点击事件
            mAdapter.setOnItemClickListener(this);

            // Only an empty local table triggers the fetch event; otherwise the stored roster is
            // shown as it is, and no refresh is requested here.
            if (rosterInfos.isEmpty()) {//第一次进来获取数据
                EventBus.getDefault().post(new IContactsEvent(IContactsEvent.EContactsAction.GET_ALL_CONTRACTS));
                Toast.makeText(getActivity(), "数据获取中...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent contactsEvent) {
        if (contactsEvent.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_GET_ALL_CONTRACTS) {
            List<ContactsInfo> rosterInfoList = contactsEvent.getList();

            // The contents are replaced inside the same list object the adapter was built on, then
            // the adapter reset is queued through the handler for a later main-loop pass.
            rosterInfos.clear();
            rosterInfos.addAll(rosterInfoList);
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView; after this, contact replies no longer reach
        // the fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_department:
                DepartmentActivity.startAction(getActivity());
                break;
            case R.id.ll_cluster:
                ClusterActivity.startAction(getActivity());
                break;
            case R.id.ll_subordinate:
                SubordinateActivity.startAction(getActivity());
                break;
            case R.id.ll_colleague:
                ColleagueActivity.startAction(getActivity());
                break;
            case R.id.ib_invite:
                // Every invite option only shows a toast saying the feature is not open.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle("邀请好友");
                String[] items = {"直接邀请", "通讯录邀请", "微信邀请", "短信通知好友加入"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), "该功能暂未开放", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
                break;
            case R.id.rl_search:
                startActivity(new Intent(getActivity(), GlobalSearchActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(View itemView, int position, ContactsInfo item) {
        Intent intent = new Intent(getActivity(), PersonalDetailsActivity.class);
        // The contact's employee number is passed under the key jid for the details screen.
        intent.putExtra("jid", item.getEmpNo());
        startActivity(intent);
    }

    /**
     * Long presses are accepted but do nothing.
     */
    @Override
    public void onItemLongClick(View itemView, int position, ContactsInfo item) {}
}
