/*
 * Lets the user walk a department tree one level per screen and see the members of a department.
 * On creation it fills the sub-department list either from the tree cached on App (from 1) or from
 * the Department passed in the intent (from 2). The sub-departments go into a header adapter and
 * the members into a sticky, indexed list. Everything arrives over EventBus: a request for the
 * whole tree or for a department's users is posted, and onIContactsEvent applies the matching
 * reply. Registration happens before any request is posted and is undone in onDestroy.
 */
package com.nt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.adapter.StickyViewAdapter;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.event.IContactsEvent;
import com.nt.utils.L;
import com.nt.view.indexlist.IndexStickyView;
import com.nt.view.indexlist.IndexStickyViewDecoration;
import com.nt.view.indexlist.adapter.IndexHeaderFooterAdapter;
import com.nt.view.indexlist.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DepartmentActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener
        ,OnItemClickListener<ContactsInfo>{

    /**
     * Adapter for the member rows; it starts on the empty contactsInfos and is reset when a
     * matching RETURN_USER_LIST arrives.
     */
    private StickyViewAdapter mAdapter;
    private IndexStickyView mIndexStickyView;
    private IndexHeaderFooterAdapter<Department> mMenuAdapter;
    private List<ContactsInfo> contactsInfos = new ArrayList<>();
    private ArrayList<Department> departments = new ArrayList<>();
    /**
     * Tag of this screen's user-list request; it stays empty unless a GET_USER_LIST was posted.
     */
    private String id = "";
    /**
     * Set only for from 2, where it is the department this screen shows.
     */
    private Department department;

    /**
     * Entry point for the top of the tree: from 1 makes the screen read the department tree cached
     * on App.
     */
    public static void startAction(Context context) {
        Intent intent = new Intent(context, DepartmentActivity.class);
        intent.putExtra("from", 1);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_department;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        try {
            // Guards against a second registration, which EventBus rejects with an exception.
            if(!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            initTitle("部门");
            int from = getIntent().getIntExtra("from", 0);
            if (from == 1) {
                Department d = App.instance.getDepartment();
                // With no cached tree, the full tree is requested and the dialog stays up until
                // onIContactsEvent gets a success or failure reply.
                if(d == null) {
                    EventBus.getDefault().post(new IContactsEvent<String>(
                            IContactsEvent.EContactsAction.All_DEPARTMENT));
                    showLoadingDialog("请求部门", "正在加载...");
                }else {
                    departments.addAll(d.getDepartments());
                }
            }else if(from == 2) {
                department = (Department) getIntent().getSerializableExtra("department");
                departments.addAll(department.getDepartments());
            }else {
                finish();
            }
            mIndexStickyView = (IndexStickyView) findViewById(R.id.isv_roster);
            mAdapter = new StickyViewAdapter(this, contactsInfos,
                    0);

            mIndexStickyView.setAdapter(mAdapter);
            mIndexStickyView.addItemDecoration(new IndexStickyViewDecoration(this));

            findViewById(R.id.rl_search).setOnClickListener(this);
            mAdapter.setOnItemClickListener(this);

            // The header rows show the departments list; a row shows a department's node name.
            mMenuAdapter = new IndexHeaderFooterAdapter<Department>("",null,departments) {
                class ContentViewHolder extends RecyclerView.ViewHolder {
                    TextView mName;
                    public ContentViewHolder(View itemView) {
                        super(itemView);
                        mName = (TextView) itemView.findViewById(R.id.tv_title);
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
                    View itemView = LayoutInflater.from(DepartmentActivity.this.mContext)
                            .inflate(R.layout.item_department, viewGroup, false);
                    return new ContentViewHolder(itemView);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Department department) {
                    ContentViewHolder contentViewHolder = (ContentViewHolder) viewHolder;
                    contentViewHolder.mName.setText(department.getNodeName());

                }
            };
            mIndexStickyView.addIndexHeaderAdapter(mMenuAdapter);
            mMenuAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position,Object model) {
                    // The row position indexes departments directly.
                    Department department = departments.get(position);
                    L.e("department1 : " + department);
                    if(department == null) {
                        return;
                    }
                    // A department with no sub-departments but at least one user opens
                    // ContactsActivity. Any other, even one with neither, opens a new
                    // DepartmentActivity with from 2. Example: 0 sub-departments and 5 users gives
                    // ContactsActivity; 3 sub-departments gives another level of this screen.
                    if(department.getDepartments().size() == 0
                            && department.getUserList().size() != 0) {
                        Intent intent = new Intent(DepartmentActivity.this,ContactsActivity.class);
                        intent.putExtra("department",  department);
                        intent.putExtra("from", 0);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(DepartmentActivity.this,DepartmentActivity.class);
                        intent.putExtra("department",  department);
                        intent.putExtra("from", 2);
                        startActivity(intent);
                    }
                }
            });
            if(from == 2) {
                if(department != null && department.getUserList().size() != 0) {
                    // Each screen deeper in the tree is also subscribed, so a random id marks this
                    // request, and onIContactsEvent accepts only the reply carrying the same id.
                    // Parent screens still in the back stack then ignore it.
                    id = UUID.randomUUID().toString();
                    EventBus.getDefault().post(new IContactsEvent<>(
                            IContactsEvent.EContactsAction.GET_USER_LIST, id,
                            department.getUserList()));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void initTitle(String title) {
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        mTitle.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.rl_search:
                startActivity(new Intent(this,GlobalSearchActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViewsAndEvents so a closed screen stops receiving
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        if(event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_All_DEPARTMENT) {
            // The reply carries no data; the tree is read again from App, and the dialog is closed
            // whether or not it is there.
            Department department = App.instance.getDepartment();
            if(department != null) {
                departments.clear();
                departments.addAll(department.getDepartments());
                // The header adapter added in initViewsAndEvents holds this list and its click
                // listener, so its rows are refreshed rather than added again.
                mAdapter.notifyDataSetChanged();
            }

            hideLoadingDialog();
        }else if(event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_All_DEPARTMENT_FAILURE) {
            Toast.makeText(this, "目前网络差，获取数据失败", Toast.LENGTH_SHORT).show();
            hideLoadingDialog();
        }else if(event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_USER_LIST) {
            // Only replies to this screen's own GET_USER_LIST are taken; the list from the event
            // replaces the current members.
            if(id.equals(event.getId())) {
                contactsInfos.clear();
                contactsInfos.addAll((List<ContactsInfo>) event.getList());
                mAdapter.reset(contactsInfos);
            }

        }
    }

    /**
     * A tapped member opens their details, keyed by employee number under the "jid" extra.
     */
    @Override
    public void onItemClick(View v, int position,ContactsInfo contactsInfo) {
        Intent intent = new Intent(this, PersonalDetailsActivity.class);
        intent.putExtra("jid", contactsInfo.getEmpNo());
        startActivity(intent);
    }
}
