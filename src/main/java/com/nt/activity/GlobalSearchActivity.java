/*
 * Runs a paged global search over users, departments and groups and shows the results in three
 * lists. A tap on the search button builds a JSON query in searchString and posts it on the
 * EventBus as SEARCH_All_GLOBAL. onIContactsEvent takes the RETURN_SEARCH_All_GLOBAL reply on the
 * main thread, appends its items to the three shared lists and decides for each list whether
 * load-more stays on. The type buttons only set searchType and redraw through setListView, which
 * shows all sections or one of them from the lists already held. Replies arrive only while the
 * activity is registered, from initViewsAndEvents until onDestroy.
 */
package com.nt.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nt.R;
import com.nt.adapter.ClusterTAdapter;
import com.nt.adapter.DepartmentAdapter;
import com.nt.adapter.SearchAdapter;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ClusterInfo;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.bean.GlobalSearch;
import com.nt.event.IContactsEvent;
import com.nt.utils.KeyBoardUtils;
import com.nt.utils.L;
import com.nt.utils.ToastUtils;
import com.nt.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class GlobalSearchActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Backing lists handed to the three adapters at construction; results are added to and cleared
     * from these same list objects, followed by notifyDataSetChanged in setListView.
     */
    private List<ContactsInfo> contactsInfos = new ArrayList<>();
    private List<ClusterInfo> groups = new ArrayList<>();
    private ArrayList<Department> departments = new ArrayList<>();
    private XListView userListView, groupListView, departmentListView;
    private EditText etSearch;
    private ScrollView mScrollView;
    private SearchAdapter searchAdapter;
    private DepartmentAdapter departmentAdapter;
    private ClusterTAdapter groupAdapter;
    private TextView tvUser, tvDepartment, tvGroup, tvNoFound;
    private ImageView ivNoFound;
    /**
     * Sent as pageCount in every query built by searchString.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * One-based page counters; search resets them to 1 and each onLoadMore keeps them equal, so
     * the full-page tests in onIContactsEvent compare every list against the same page number.
     */
    private int pageUser = 1, pageDept = 1, pageGroup = 1;
    /**
     * Text of the current search, which searchString reads when building a query and setListView
     * hands to each adapter's setSearch.
     */
    private String searchContent = "";
    /**
     * Text and type of the last search that got a non-null reply; search skips a new request when
     * both match.
     */
    private String lastSearchContent;
    /**
     * 1 for all, 2 for users, 3 for departments, 4 for groups, set by the type buttons in onClick;
     * it picks what setListView shows and never enters the query.
     */
    private int searchType = 1;
    private int lastType;
    /** Set while this screen waits for its own reply; a search screen opened above it gets the same events. */
    private boolean searching;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Registration happens before any search can be posted, so the reply event can reach
        // onIContactsEvent.
        EventBus.getDefault().register(this);
        userListView = (XListView) findViewById(R.id.user_list);
        groupListView = (XListView) findViewById(R.id.group_list);
        departmentListView = (XListView) findViewById(R.id.company_list);
        etSearch = (EditText) findViewById(R.id.et_search);
        mScrollView = (ScrollView) findViewById(R.id.sv_all);
        tvUser = (TextView) findViewById(R.id.tv_user);
        tvDepartment = (TextView) findViewById(R.id.tv_company);
        tvGroup = (TextView) findViewById(R.id.tv_group);
        tvNoFound = (TextView) findViewById(R.id.tv_no_content);
        ivNoFound = (ImageView) findViewById(R.id.iv_no_content);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.rb_all).setOnClickListener(this);
        findViewById(R.id.rb_user).setOnClickListener(this);
        findViewById(R.id.rb_company).setOnClickListener(this);
        findViewById(R.id.rb_group).setOnClickListener(this);

        searchAdapter = new SearchAdapter(this, contactsInfos);
        departmentAdapter = new DepartmentAdapter(this, departments);
        groupAdapter = new ClusterTAdapter(this, groups);
        userListView.setAdapter(searchAdapter);
        userListView.setOnItemClickListener(this);
        // Only load-more is used here; pull-to-refresh is off on all three lists and their
        // onRefresh callbacks do nothing.
        userListView.setPullRefreshEnable(false);
        departmentListView.setAdapter(departmentAdapter);
        departmentListView.setOnItemClickListener(this);
        departmentListView.setPullRefreshEnable(false);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(this);
        groupListView.setPullRefreshEnable(false);

        userListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                pageUser = pageUser + 1;
                pageDept = pageUser;
                pageGroup = pageUser;
                // All three counters advance together, since searchString always asks for type
                // "all", so one reply fills all three lists.
                getData(pageUser);
            }
        });
        departmentListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Same lockstep as the user list: with every counter at 2, a pull on the
                // department list moves all three to 3 and fetches page 3.
                pageDept = pageDept + 1;
                pageUser = pageDept;
                pageGroup = pageDept;
                getData(pageDept);
            }
        });
        groupListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                pageGroup = pageGroup + 1;
                pageUser = pageGroup;
                pageDept = pageGroup;
                getData(pageGroup);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box drops all results and redraws, which leaves only the no-content
                // views showing; lastSearchContent and lastType are kept.
                if (s.length() == 0) {
                    contactsInfos.clear();
                    departments.clear();
                    groups.clear();
                    setListView();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        // The action check ignores every other contact event that this subscriber receives.
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_SEARCH_All_GLOBAL && searching) {
            searching = false;
            hideLoadingDialog();
            GlobalSearch searchContact = (GlobalSearch) event.getT();
            L.e("searchContact : " + searchContact);
            if (searchContact != null) {
                // These are recorded only on a non-null reply, so a failed search can be repeated
                // with the same text and type.
                lastType = searchType;
                lastSearchContent = searchContent;
                // These locals shadow the page fields of the same names; the tests below reach the
                // fields through this.
                String pageUser = searchContact.getUserCount();
                String pageDept = searchContact.getDeptCount();
                String pageGroup = searchContact.getGroupCount();

                // Counts arrive as strings; a count that isn't a decimal integer makes parseInt
                // throw NumberFormatException before any list is changed.
                int userCount = Integer.parseInt(pageUser);
                int departmentCount = Integer.parseInt(pageDept);
                int groupCount = Integer.parseInt(pageGroup);
                // Items are appended, not replaced: search clears the lists before page 1, so each
                // later page adds to what is already shown.
                departments.addAll(searchContact.getDepartments());
                contactsInfos.addAll(searchContact.getContactsInfos());
                groups.addAll(searchContact.getClusterInfos());
                if (contactsInfos.size() == 0) {
                    userListView.setPullLoadEnable(false);
                }
                if (departments.size() == 0) {
                    departmentListView.setPullLoadEnable(false);
                }
                if (groups.size() == 0) {
                    groupListView.setPullLoadEnable(false);
                }
                // Load-more stays on only when the list holds exactly pageUser pages of 10 and no
                // more than the reported total. Example: page 1, 10 users back, userCount 23: 10
                // == 1*10 and 10 <= 23, so it stays on; page 3 brings 3 more, 23 != 30, so it
                // turns off. An empty list never passes, since the page is at least 1.
                if (contactsInfos.size() == this.pageUser * 10 && contactsInfos.size() <= userCount) {
                    userListView.setPullLoadEnable(true);
                } else {
                    userListView.setPullLoadEnable(false);
                }
                // Same full-page test for departments against the reported department count, and
                // below for groups against the group count.
                if (departments.size() == this.pageDept * 10 && departments.size() <= departmentCount) {
                    departmentListView.setPullLoadEnable(true);
                } else {
                    departmentListView.setPullLoadEnable(false);
                }
                if (groups.size() == this.pageGroup * 10 && groups.size() <= groupCount) {
                    groupListView.setPullLoadEnable(true);
                } else {
                    groupListView.setPullLoadEnable(false);
                }
                setListView();
            } else {
                // A null payload leaves the lists and the last-search fields untouched and only
                // shows a short toast.
                ToastUtils.showShort(this, "\u641c\u7d22\u5931\u8d25\uff0c\u7f51\u7edc\u4e0d\u4f73");
            }
        }
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.global_search;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_search:
                // The text is trimmed, so input of only spaces is stopped by the empty check in
                // search.
                search(etSearch.getText().toString().trim());
                KeyBoardUtils.hideInputMethod(etSearch);
                break;
            case R.id.rb_all:
                // The type buttons only change the view over results already held; no request is
                // sent.
                searchType = 1;
                setListView();
                break;
            case R.id.rb_user:
                searchType = 2;
                setListView();
                break;
            case R.id.rb_company:
                searchType = 3;
                setListView();
                break;
            case R.id.rb_group:
                searchType = 4;
                setListView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Used for load-more pages: builds the query for the given page, shows the loading dialog,
     * sets searching and posts the request. An empty query string stops it before the dialog
     * appears. The lists are left as they are, so the reply appends to them.
     */
    private void getData(int page) {
        try {
            String searchString = searchString(page);
            L.e("searchString : " + searchString);
            if (TextUtils.isEmpty(searchString)) return;
            showLoadingDialog("\u641c\u7d22", "\u6b63\u5728\u52a0\u8f7d\u3002\u3002\u3002\u3002");
            searching = true;
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.SEARCH_All_GLOBAL, searchString));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the request body from the searchContent field, the page number and PAGE_SIZE, all as
     * strings, with type always "all"; a JSON failure is logged and yields an empty string.
     */
    private String searchString(int page) {
        try {
            JSONObject object = new JSONObject();
            object.put("inputPrice", searchContent);
            object.put("currentPage",  String.valueOf(page));
            object.put("pageCount",  String.valueOf(PAGE_SIZE));
            object.put("countNumber", "");
            object.put("type", "all");
            return object.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Starts a new search from page 1. It returns early on empty text, on no network (with a
     * toast), or on the same text and type as the last successful reply; otherwise it clears all
     * three lists, resets the page counters and posts the page-1 query.
     */
    private void search(String searchContent) {
        if (TextUtils.isEmpty(searchContent)) return;
        if (!App.mIsNetConnect) {
            ToastUtils.showShort(this, "\u76ee\u524d\u7f51\u7edc\u4e0d\u53ef\u7528");
            return;
        }
        if (lastSearchContent != null && lastSearchContent.equals(searchContent) && lastType == searchType) return;
        contactsInfos.clear();
        groups.clear();
        departments.clear();
        pageUser = 1;
        pageDept = 1;
        pageGroup = 1;
        // The field must be set before searchString(1) runs, since the query reads this field
        // rather than the argument.
        this.searchContent = searchContent;

        showLoadingDialog("\u641c\u7d22", "\u6b63\u5728\u52a0\u8f7d\u3002\u3002\u3002\u3002");
        IContactsEvent<String> iContactsEvent = new IContactsEvent<>(IContactsEvent.EContactsAction.SEARCH_All_GLOBAL, searchString(1));
        // Set before posting because EventBus delivers MAIN-mode events at once when they are
        // posted from the main thread, so a reply raised during post must already find searching
        // true.
        searching = true;
        EventBus.getDefault().post(iContactsEvent);
    }

    /**
     * Every section and both no-content views are hidden first, so each call starts blank and
     * shows only what the current type and lists call for.
     */
    private void setListView() {
        tvNoFound.setVisibility(View.GONE);
        ivNoFound.setVisibility(View.GONE);
        mScrollView.setVisibility(View.GONE);
        tvUser.setVisibility(View.GONE);
        tvDepartment.setVisibility(View.GONE);
        tvGroup.setVisibility(View.GONE);
        userListView.setVisibility(View.GONE);
        departmentListView.setVisibility(View.GONE);
        groupListView.setVisibility(View.GONE);
        switch (searchType) {
            case 1:
                if (!contactsInfos.isEmpty()) {
                    tvUser.setVisibility(View.VISIBLE);
                    userListView.setVisibility(View.VISIBLE);
                    searchAdapter.setSearch(searchContent);
                    searchAdapter.notifyDataSetChanged();
                }
                if (!departments.isEmpty()) {
                    tvDepartment.setVisibility(View.VISIBLE);
                    departmentListView.setVisibility(View.VISIBLE);
                    departmentAdapter.setSearch(searchContent);
                    departmentAdapter.notifyDataSetChanged();
                }
                if (!groups.isEmpty()) {
                    tvGroup.setVisibility(View.VISIBLE);
                    groupListView.setVisibility(View.VISIBLE);
                    groupAdapter.setSearch(searchContent);
                    groupAdapter.notifyDataSetChanged();
                }
                // In the all view the scroll view appears when at least one list has items; only
                // when all three are empty do the no-content views show instead.
                if (contactsInfos.isEmpty() && departments.isEmpty() && groups.isEmpty()) {
                    tvNoFound.setVisibility(View.VISIBLE);
                    ivNoFound.setVisibility(View.VISIBLE);
                } else {
                    mScrollView.setVisibility(View.VISIBLE);
                    tvNoFound.setVisibility(View.GONE);
                    ivNoFound.setVisibility(View.GONE);
                }
                break;
            case 2:
                // The single-type views show their section inside the scroll view, or the
                // no-content views when that one list is empty, even if the other lists hold
                // results.
                if (!contactsInfos.isEmpty()) {
                    mScrollView.setVisibility(View.VISIBLE);
                    tvUser.setVisibility(View.VISIBLE);
                    userListView.setVisibility(View.VISIBLE);
                    searchAdapter.setSearch(searchContent);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    tvNoFound.setVisibility(View.VISIBLE);
                    ivNoFound.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (!departments.isEmpty()) {
                    mScrollView.setVisibility(View.VISIBLE);
                    tvDepartment.setVisibility(View.VISIBLE);
                    departmentListView.setVisibility(View.VISIBLE);
                    departmentAdapter.setSearch(searchContent);
                    departmentAdapter.notifyDataSetChanged();
                } else {
                    tvNoFound.setVisibility(View.VISIBLE);
                    ivNoFound.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if (!groups.isEmpty()) {
                    mScrollView.setVisibility(View.VISIBLE);
                    tvGroup.setVisibility(View.VISIBLE);
                    groupListView.setVisibility(View.VISIBLE);
                    groupAdapter.setSearch(searchContent);
                    groupAdapter.notifyDataSetChanged();
                } else {
                    tvNoFound.setVisibility(View.VISIBLE);
                    ivNoFound.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
