/*
 * Serves three contact screens, chosen by the "from" extra. In mode 0 a department's users are
 * fetched by posting GET_USER_LIST with a random request id and are filled in when a matching
 * RETURN_USER_LIST arrives. Mode 1 lists stored contacts for creating a group. Mode 2 lists stored
 * contacts not yet in a given group, so new members can be added. Taps open details in mode 0 and
 * toggle selection otherwise. The create and confirm buttons post JSON requests on EventBus, and
 * result events handled on the main thread report, request a refresh and close.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.adapter.SearchAdapter;
import com.nt.adapter.StickyViewAdapter;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.db.DBManager;
import com.nt.event.IContactsEvent;
import com.nt.utils.KeyBoardUtils;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;
import com.nt.view.indexlist.IndexStickyView;
import com.nt.view.indexlist.IndexStickyViewDecoration;
import com.nt.view.indexlist.listener.OnItemClickListener;
import com.nt.view.indexlist.listener.OnItemLongClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener,
        OnItemClickListener<ContactsInfo>, OnItemLongClickListener<ContactsInfo> {

    private IndexStickyView isvRoster;
    private RelativeLayout rlBottom;
    private Button btnCreation;
    private StickyViewAdapter mAdapter;
    private SearchAdapter pAdapter;
    /**
     * Main roster; the same list is handed to StickyViewAdapter in initView, and getDate and the
     * event handler fill it in place.
     */
    private List<ContactsInfo> contactsInfos = new ArrayList<ContactsInfo>();
    /**
     * Only mode 2 replaces this list and memberList from intent extras; both are sent back to the
     * caller after a successful add.
     */
    private ArrayList<ContactsInfo> managersList = new ArrayList<ContactsInfo>();
    private ArrayList<ContactsInfo> memberList = new ArrayList<ContactsInfo>();
    /**
     * Contacts sent in the last add request; appended to memberList only once the add succeeds.
     */
    private List<ContactsInfo> addContactsInfos = new ArrayList<ContactsInfo>();
    /**
     * Search hits; they hold the same ContactsInfo objects as contactsInfos, so selection flags
     * set in search results are seen by createCluster and addCluster.
     */
    private List<ContactsInfo> resultContactsInfo = new ArrayList<ContactsInfo>();
    /**
     * Screen mode 0, 1 or 2; getDate handles no other value, so any other value leaves the list
     * empty and the title unset.
     */
    private int from = 0;
    private ListView listView;
    private EditText etSearch;
    private TextView tvSearch;
    private TextView tvNoFound;
    private ImageView ivNoFound;
    private String searchContent;
    private Button btnOk;
    private String groupId;
    /**
     * Request id for the department fetch; replies carrying another id are ignored.
     */
    private String id = "";

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_contacts;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // A missing extra defaults to 0, the department mode.
        from = getIntent().getIntExtra("from",0);
        // initView must run first because getDate uses mAdapter and the title views it prepares.
        initView();
        getDate();
    }

    private void getDate() {
        try {
            if (from == 0) {
                initTitle("部门");
                Department department = (Department) getIntent().getSerializableExtra("department");
                // Mode 0 needs the department extra; if it is missing, the exception is caught
                // below. An empty user list sends no request and leaves the roster empty.
                if (department.getUserList().size() != 0) {
                    // A fresh random id per request lets onIContactsEvent accept only the reply
                    // meant for this screen.
                    id = UUID.randomUUID().toString();
                    EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.
                            GET_USER_LIST, id, department.getUserList()));
                }
            } else if (from == 1) {
                initTitle("创建群组");
                // The query is given contactsInfos as its target, and the adapter is then reset
                // with the same list.
                DBManager.instance(this).getContactsInfoDb().queryContactsInfoList(contactsInfos);
                mAdapter.reset(contactsInfos);
            } else if (from == 2) {
                initTitle("添加群组成员");
                btnOk = (Button) findViewById(R.id.btn_appear);
                btnOk.setOnClickListener(this);
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setText("确定");
                groupId = getIntent().getStringExtra("groupId");
                DBManager.instance(this).getContactsInfoDb().queryContactsInfoList(contactsInfos);
                List<ContactsInfo> list = new ArrayList<ContactsInfo>();
                managersList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("managersList");
                memberList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("memberList");
                list.addAll(managersList);
                list.addAll(memberList);
                // Only offer contacts that are not yet in the group
                Set<ContactsInfo> set1 = new HashSet<>(contactsInfos);
                Set<ContactsInfo> set2 = new HashSet<>(list);
                set1.removeAll(set2);
                contactsInfos.removeAll(list);
                // After the clear, the roster holds exactly the set difference.
                contactsInfos.clear();
                contactsInfos.addAll(set1);
                mAdapter.reset(contactsInfos);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        tvTitle.setText(title);
    }

    private void initView() {
        isvRoster = (IndexStickyView) findViewById(R.id.isv_roster);
        rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        btnCreation = (Button) findViewById(R.id.btn_creation);
        listView = (ListView) findViewById(R.id.lv_list);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        tvNoFound = (TextView) findViewById(R.id.tv_no_content);
        ivNoFound = (ImageView) findViewById(R.id.iv_no_content);
        // The adapter gets the mode too, which it can use to render rows for picking or browsing.
        mAdapter = new StickyViewAdapter(this, contactsInfos,from);
        isvRoster.setAdapter(mAdapter);
        isvRoster.addItemDecoration(new IndexStickyViewDecoration(this));
        mAdapter.setOnItemClickListener(this);
        findViewById(R.id.rl_search).setOnClickListener(this);
        // The bottom bar with the create button appears only in mode 1; setListView repeats this
        // rule whenever it swaps views.
        if (from == 1) {
            rlBottom.setVisibility(View.VISIBLE);
        }else{
            rlBottom.setVisibility(View.GONE);
        }
        btnCreation.setOnClickListener(this);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box drops the hits and restores the full roster through
                // setListView(false), without the empty-result view.
                if(s.length() == 0){
                    resultContactsInfo.clear();
                    setListView(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onItemClick(View v, int position, ContactsInfo data) {
        // Mode 0 opens the person's details keyed by employee number; other modes toggle a
        // multi-select flag on the shared object.
        if (from == 0) {
            Intent intent = new Intent(this, PersonalDetailsActivity.class);
            intent.putExtra("jid", data.getEmpNo());
            startActivity(intent);
        } else {
            if (data.isSelected()) {
                data.setSelected(false);
            } else {
                data.setSelected(true);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemLongClick(View v, int position, ContactsInfo data) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.btn_creation:
                createCluster();
                break;
            case R.id.btn_appear:
                addCluster();
                break;
            case R.id.tv_search:
                // The query is trimmed first, so text made only of spaces finds nothing.
                search(etSearch.getText().toString().trim());
                KeyBoardUtils.hideInputMethod(etSearch);
                break;
        }
    }

    private void createCluster() {
        try {
            // App.mIsNetConnect is checked before any request is built; when offline, only a toast
            // is shown.
            if (!App.mIsNetConnect) {
                ToastUtils.showShort(this, "目前网络不可用");
                return;
            }
            List<String> stringList = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            // The signed-in user, read from shared preferences, is always the first member, and
            // their name starts the group name.
            String userId = SPUtils.getSPString(this, "account_username");
            String userName = SPUtils.getSPString(this, "account_name");
            stringList.add(userId);
            stringBuilder.append(userName);
            // Example: the user X picks Y and Z, giving groupName "X、Y、Z" and members [X's id, Y's
            // id, Z's id].
            for (ContactsInfo contact : contactsInfos) {
                if (contact.isSelected()) {
                    stringList.add(contact.getEmpNo());
                    stringBuilder.append("、");
                    stringBuilder.append(contact.getfName());
                }
            }
            // A size above 1 means at least one contact besides the user was selected.
            if (stringList.size() > 1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("groupName", stringBuilder.toString());
                jsonObject.put("discription", "");
                jsonObject.put("announce", "");
                JSONArray jsonArray = new JSONArray();
                for (String user : stringList) {
                    jsonArray.put(user);
                }
                jsonObject.put("members", jsonArray);
                EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.CREATION_CLUSTER,
                        jsonObject.toString()));
            } else {
                Toast.makeText(this, "请选择其他成员", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addCluster() {
        try {
            if (!App.mIsNetConnect) {
                ToastUtils.showShort(this, "目前网络不可用");
                return;
            }
            // Cleared first so picks from an earlier failed attempt are not appended on success.
            addContactsInfos.clear();
            JSONArray jsonArray = new JSONArray();
            for (ContactsInfo contact : contactsInfos) {
                if (contact.isSelected()) {
                    addContactsInfos.add(contact);
                    jsonArray.put(contact.getEmpNo());
                }
            }
            // With no one selected, the prompt is shown and nothing is sent.
            if (jsonArray.length() == 0) {
                Toast.makeText(this, "请选择其他成员", Toast.LENGTH_SHORT).show();
                return;
            }
            // Without a group id the method returns silently after collecting the picks.
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupId", groupId);
            jsonObject.put("members", jsonArray);
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.ADD_CLUSTER_MEMBER,
                    jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_USER_LIST) {
            // Only the reply whose id matches this screen's request replaces the roster.
            if(id.equals(event.getId())) {
                contactsInfos.clear();
                contactsInfos.addAll((List<ContactsInfo>) event.getList());
                mAdapter.reset(contactsInfos);
            }
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.CREATION_SUCCEED) {
            Toast.makeText(this, "创建群组成功", Toast.LENGTH_SHORT).show();
            // Asks for the group list to be refreshed before closing, so other screens show the
            // new group.
            EventBus.getDefault().post(new IContactsEvent<String>
                    (IContactsEvent.EContactsAction.GET_CLUSTER_LIST));
            finish();
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.CREATION_FAILURE) {
            Toast.makeText(this, "创建群组失败", Toast.LENGTH_SHORT).show();
        }else if (event.getEContactsAction() == IContactsEvent.EContactsAction.ADD_CREATION_MEMBER_SUCCEED) {
            Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER,
                    groupId));
            // The caller gets both lists back, with the additions in memberList, through setResult
            // and RESULT_OK.
            memberList.addAll(addContactsInfos);
            Intent intent = new Intent();
            intent.putExtra("managersList",managersList);
            intent.putExtra("memberList",memberList);
            setResult(RESULT_OK,intent);
            finish();
        }else if (event.getEContactsAction() == IContactsEvent.EContactsAction.ADD_CREATION_MEMBER_FAILURE) {
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matching is a case-sensitive substring test on name or employee number. For example, "12"
     * matches employee number "A1203". An empty query matches nothing.
     */
    private void search(String str) {
        resultContactsInfo.clear();
        searchContent = str;
        for (ContactsInfo contactsInfo : contactsInfos) {
            if (searchContent.length() > 0 && (contactsInfo.getfName().contains(searchContent) ||
                    contactsInfo.getEmpNo().contains(searchContent))) {
                resultContactsInfo.add(contactsInfo);
            }
        }
        // Passing true makes an empty result show the not-found view rather than the roster.
        setListView(true);
    }

    /**
     * Chooses among three views. With hits, mode 0 shows the plain list and other modes show the
     * sticky roster built over the hits. With no hits, a search shows the not-found view;
     * otherwise the full roster comes back.
     */
    private void setListView(boolean isSearch) {
        if (resultContactsInfo.size() > 0) {
            if (from == 0) {
                // Mode 0 uses a separate ListView with SearchAdapter, which is given the query
                // through setSearch; the sticky roster is hidden.
                pAdapter = new SearchAdapter(this, resultContactsInfo);
                pAdapter.setSearch(searchContent);
                listView.setAdapter(pAdapter);
                listView.setVisibility(View.VISIBLE);
                rlBottom.setVisibility(View.GONE);
                isvRoster.setVisibility(View.GONE);
                tvNoFound.setVisibility(View.GONE);
                ivNoFound.setVisibility(View.GONE);
            } else {
                mAdapter.reset(resultContactsInfo);
                // Other modes rebuild the sticky adapter over the hits. Taps keep toggling the
                // shared objects, so selections made during a search count when creating or
                // adding.
                mAdapter = new StickyViewAdapter(this, resultContactsInfo,from);
                isvRoster.setAdapter(mAdapter);
                isvRoster.addItemDecoration(new IndexStickyViewDecoration(this));
                mAdapter.setOnItemClickListener(this);
                isvRoster.setVisibility(View.VISIBLE);
                tvNoFound.setVisibility(View.GONE);
                ivNoFound.setVisibility(View.GONE);
                if (from == 1) {
                    rlBottom.setVisibility(View.VISIBLE);
                }else{
                    rlBottom.setVisibility(View.GONE);
                }
            }
        } else {
            // The plain search list is hidden in both no-hit cases.
            listView.setVisibility(View.GONE);
            if (isSearch) {
                tvNoFound.setVisibility(View.VISIBLE);
                ivNoFound.setVisibility(View.VISIBLE);
                isvRoster.setVisibility(View.GONE);
                rlBottom.setVisibility(View.GONE);
            } else {
                // Rebuilds the adapter over the full contactsInfos, replacing any adapter built
                // from search hits.
                mAdapter = new StickyViewAdapter(this, contactsInfos,from);
                isvRoster.setAdapter(mAdapter);
                isvRoster.addItemDecoration(new IndexStickyViewDecoration(this));
                mAdapter.setOnItemClickListener(this);
                isvRoster.setVisibility(View.VISIBLE);
                tvNoFound.setVisibility(View.GONE);
                ivNoFound.setVisibility(View.GONE);
                if (from == 1) {
                    rlBottom.setVisibility(View.VISIBLE);
                }else{
                    rlBottom.setVisibility(View.GONE);
                }
            }
        }
    }
}
