/*
 * Searches contacts in one of two modes chosen by the from extra. When from is 1, each search
 * posts a paged SEARCH_All_CONTACTS event and waits for a RETURN_SEARCH_All_CONTACTS reply, which
 * fills an XListView with load-more paging. In any other mode, contacts and departments already
 * held in memory are filtered locally, and the matches show in an IndexStickyView with departments
 * as a header. search resets results and picks the mode, and setListView decides which list and
 * whether the no-result hint is visible. Registering with EventBus in initViewsAndEvents and
 * unregistering in onDestroy bracket the subscriber.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.R;
import com.nt.adapter.SearchAdapter;
import com.nt.adapter.StickyViewAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.bean.SearchContact;
import com.nt.event.IContactsEvent;
import com.nt.utils.KeyBoardUtils;
import com.nt.view.indexlist.IndexStickyView;
import com.nt.view.indexlist.IndexStickyViewDecoration;
import com.nt.view.indexlist.adapter.IndexHeaderFooterAdapter;
import com.nt.view.indexlist.listener.OnItemClickListener;
import com.nt.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SearchActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnItemClickListener<ContactsInfo> {

    /**
     * Page size sent in each remote query; it is also used to decide whether another page may
     * exist.
     */
    private static final int PAGE_SIZE = 10;

    //    通讯录从哪个页面进入
    private int from;
    private XListView mListView;
    private TextView tvNoFound;
    private ImageView ivNoFound;
    private IndexStickyView mIndexStickyView;
    private EditText etSearch;
    private List<ContactsInfo> contactsInfos = new ArrayList<>();
    private ArrayList<Department> departments = new ArrayList<>();
    private SearchAdapter searchAdapter;
    private List<ContactsInfo> resultContactsInfo = new ArrayList<>();
    private List<Department> resultDepartment = new ArrayList<>();
    /**
     * One-based page number: reset to 1 by each remote search and incremented by load-more.
     */
    private int page = 1;
    /**
     * Total hit count from the last reply, echoed back in later page queries; it is empty for a
     * fresh search.
     */
    private String countNumber = "";
    /**
     * Last submitted trimmed text; load-more queries reuse it even if the box has been edited
     * since.
     */
    private String searchContent = "";

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_search;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Guards against registering twice. Because the subscriber is sticky, a department event
        // posted before this screen opened is still delivered on registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        from = getIntent().getIntExtra("from", 0);

        mListView = (XListView) findViewById(R.id.x_list);
        tvNoFound = (TextView) findViewById(R.id.tv_no_content);
        ivNoFound = (ImageView) findViewById(R.id.iv_no_content);
        etSearch = (EditText) findViewById(R.id.et_search);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        searchAdapter = new SearchAdapter(this, resultContactsInfo);
        mListView.setAdapter(searchAdapter);
        mListView.setOnItemClickListener(this);
        // Only load-more is used here; onRefresh does nothing.
        mListView.setPullRefreshEnable(false);
        mIndexStickyView = (IndexStickyView) findViewById(R.id.isv_roster);
        if (from == 2) {
            contactsInfos = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("contactsInfos");
        }

        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The page is incremented before getData, so the query asks for the next page.
                page++;
                getData();

            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box empties both result lists and hides the lists and the no-result
                // hint; searchContent keeps its old value.
                if (s.length() == 0) {
                    resultContactsInfo.clear();
                    resultDepartment.clear();

                    setListView(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent iContactsEvent) {
        IContactsEvent.EContactsAction action = iContactsEvent.getEContactsAction();
        // Replaces the department list used by the local filter.
        if (action == IContactsEvent.EContactsAction.STICKY_DEPARTMENT) {
            //  部门结构
            departments.clear();
            departments.addAll(iContactsEvent.getList());
        }
        if (action == IContactsEvent.EContactsAction.RETURN_SEARCH_All_CONTACTS) {
            // Closes the dialog opened by search or getData before handling the reply.
            hideLoadingDialog();
            SearchContact searchContact = (SearchContact) iContactsEvent.getT();
            if (searchContact != null) {
                countNumber = searchContact.getCountNumber();
                // countNumber must be numeric text here; it is also kept for the next page query.
                int size = Integer.parseInt(countNumber);
                // The first page replaces the list and later pages append to it.
                if (page == 1) {
                    resultContactsInfo.clear();
                    searchAdapter.notifyDataSetChanged();
                }

                resultContactsInfo.addAll(searchContact.getContactsInfos());
                if (resultContactsInfo.size() == 0) {
                    mListView.setPullLoadEnable(false);
                }
                // Load-more stays on only when the accumulated count is exactly page × PAGE_SIZE
                // and not above the total. With a total of 35: page 2 holds 20 items, and since 20
                // equals 2 × 10 it stays on; page 4 holds 35, and since 35 is not 40 it turns off.
                // With a total of 20, page 2 holds 20 and stays on, then page 3 adds nothing, 20
                // is not 30, and it turns off.
                if (resultContactsInfo.size() != page * PAGE_SIZE || resultContactsInfo.size() > size) {
                    mListView.setPullLoadEnable(false);
                } else {
                    mListView.setPullLoadEnable(true);
                }
                // Passing true makes an empty result show the no-result hint rather than a blank
                // screen.
                setListView(true);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
            case R.id.btn_search: {
                String trim = etSearch.getText().toString().trim();
                search(trim);
                KeyBoardUtils.hideInputMethod(etSearch);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Used only by load-more. The query string is empty only if building the JSON failed, and then
     * nothing is posted.
     */
    private void getData() {
        try {
            String searchString = searchString();
            if (TextUtils.isEmpty(searchString)) {
                return;
            }
            showLoadingDialog("搜索", "正在加载。。。。");
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.SEARCH_All_CONTACTS, searchString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String searchString() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The search text travels under the inputPrice key; the page number and page size are
            // sent as strings.
            jsonObject.put("inputPrice", searchContent);
            jsonObject.put("currentPage", String.valueOf(page));
            jsonObject.put("pageCount", String.valueOf(PAGE_SIZE));
            jsonObject.put("countNumber", countNumber);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void search(String trim) {
        // Both result lists are cleared before any path, so results from an earlier search never
        // mix with new ones.
        resultContactsInfo.clear();
        resultDepartment.clear();
        searchContent = trim;
        if (TextUtils.isEmpty(searchContent)) {
            searchAdapter.notifyDataSetChanged();
            setListView(false);
            return;
        }
        if (from == 1) {
            // A new remote search restarts paging and drops the old total, so the reply supplies a
            // fresh count.
            page = 1;
            countNumber = "";
            showLoadingDialog("搜索", "正在加载。。。。");
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.SEARCH_All_CONTACTS, searchString()));
        } else {
            for (ContactsInfo contactsInfo : contactsInfos) {
                String fName = contactsInfo.getfName();
                String empNo = contactsInfo.getEmpNo();
                // Case-sensitive substring match on name or employee number; for example, "12"
                // matches an employee number such as "A123".
                if (fName.contains(trim) || empNo.contains(trim)) {
                    resultContactsInfo.add(contactsInfo);
                }
            }
            for (Department department : departments) {
                String nodeName = department.getNodeName();
                // Departments are matched only by node name, and only in local mode; remote mode
                // never fills resultDepartment.
                if (nodeName.contains(trim)) {
                    resultDepartment.add(department);
                }
            }
            setListView(true);
        }
    }

    private void setListView(boolean isSearch) {
        // Remote mode shows results in the XListView through SearchAdapter and keeps the sticky
        // view hidden.
        if (from == 1) {
            if (resultContactsInfo.size() == 0 && resultDepartment.size() == 0) {
                mListView.setVisibility(View.GONE);
                mIndexStickyView.setVisibility(View.GONE);
                if (isSearch) {
                    tvNoFound.setVisibility(View.VISIBLE);
                    ivNoFound.setVisibility(View.VISIBLE);
                } else {
                    tvNoFound.setVisibility(View.GONE);
                    ivNoFound.setVisibility(View.GONE);
                }
            } else {
                searchAdapter.setSearch(searchContent);
                searchAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.VISIBLE);
                tvNoFound.setVisibility(View.GONE);
                ivNoFound.setVisibility(View.GONE);
                mIndexStickyView.setVisibility(View.GONE);
            }
        } else {
            // Local mode shows results in the sticky index view, with a new contact adapter built
            // on each call.
            if (resultDepartment.size() <= 0 && resultContactsInfo.size() <= 0) {
                mListView.setVisibility(View.GONE);
                mIndexStickyView.setVisibility(View.GONE);
                if (isSearch) {
                    tvNoFound.setVisibility(View.VISIBLE);
                    ivNoFound.setVisibility(View.VISIBLE);
                } else {
                    tvNoFound.setVisibility(View.GONE);
                    ivNoFound.setVisibility(View.GONE);
                }
            } else {
                mListView.setVisibility(View.GONE);
                mIndexStickyView.setVisibility(View.VISIBLE);
                StickyViewAdapter adapter = new StickyViewAdapter(this, resultContactsInfo, 0);
                mIndexStickyView.setAdapter(adapter);
                // 添加分隔线
                mIndexStickyView.addItemDecoration(new IndexStickyViewDecoration(this));
                adapter.setOnItemClickListener(this);

                // The header adapter lists matched departments above the contacts; it shares the
                // resultDepartment list object, so click positions index straight into it.
                IndexHeaderFooterAdapter header = new IndexHeaderFooterAdapter<Department>("", null, resultDepartment) {

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
                        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_department, viewGroup, false);
                        return new ContentViewHolder(itemView);
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Department group) {
                        ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
                        contentViewHolder.mName.setText(group.getNodeName());
                    }
                };
                mIndexStickyView.addIndexHeaderAdapter(header);
                header.setOnItemClickListener(new com.nt.view.indexlist.listener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, Object entity) {
                        Department department = resultDepartment.get(position);
                        if (department == null) {
                            return;
                        }
                        // A department with no sub-departments and at least one user opens
                        // ContactsActivity with from 0. Any other department opens
                        // DepartmentActivity with from 2.
                        if (department.getDepartments().size() == 0 && department.getUserList().size() != 0) {
                            Intent intent = new Intent(SearchActivity.this, ContactsActivity.class);
                            intent.putExtra("department", department);
                            intent.putExtra("from", 0);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(SearchActivity.this, DepartmentActivity.class);
                            intent.putExtra("department", department);
                            intent.putExtra("from", 2);
                            startActivity(intent);
                        }
                    }
                });

                mIndexStickyView.setVisibility(View.VISIBLE);
                tvNoFound.setVisibility(View.GONE);
                ivNoFound.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 联系人item
     *
     * @param view
     * @param position
     * @param contactsInfo
     */
    @Override
    public void onItemClick(View view, int position, ContactsInfo contactsInfo) {

    }

    /**
     * 部门布局
     */
    class ContentViewHolder extends RecyclerView.ViewHolder {

        /**
         * Title view in item_department; onBindViewHolder sets it to the department's node name.
         */
        TextView mName;

        ContentViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }
}
