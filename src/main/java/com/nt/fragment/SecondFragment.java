/*
 * Shows the signed-in user's permitted app menu items either as one list or as four category
 * grids, and lets the user switch between the two. The user code and the layout choice come from
 * shared preferences, and the layout flag is stored per user. onCreateView wires the views and an
 * initial list adapter. onResume then calls getData, which refills the five item lists from the
 * database and calls setStatusView to show whichever layout the flag selects. The arrange button
 * flips and saves the flag and redraws, while list taps hand the tapped item to MenuIControl.
 */
package com.nt.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nt.R;
import com.nt.activity.AppSettingActivity;
import com.nt.adapter.MenuILandscapeAdapter;
import com.nt.adapter.MenuItemAdapter;
import com.nt.bean.MenuItemPower;
import com.nt.control.MenuIControl;
import com.nt.db.DBManager;
import com.nt.utils.SPUtils;
import com.nt.view.GridViewInScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用列表
 */
public class SecondFragment extends Fragment implements View.OnClickListener {

    private ListView mListView;
    private ImageButton ibArrange;//切换、选择显示方式

    private GridViewInScrollView gridViewByAdmin;
    private GridViewInScrollView gridViewByWorkFlow;
    private GridViewInScrollView gridViewByPersonal;
    private GridViewInScrollView gridViewByDataView;

    private RelativeLayout rlAdmin;
    private RelativeLayout rlWorkFlow;
    private RelativeLayout rlPersonal;
    private RelativeLayout rlDataView;

    private MenuIControl menuIControl;
    private MenuItemAdapter menuItemAdapter;//默认列表样式适配器
    private MenuILandscapeAdapter menuItemByLandscapeAdapter;//平铺样式适配器
    /**
     * Shared with menuItemAdapter and read by the list click listener, so it is only cleared and
     * refilled, never reassigned; a new list object would leave the adapter pointing at the old
     * one.
     */
    private List<MenuItemPower> menuItemPowers = new ArrayList<>();
    /**
     * One list per menu category, each filled by node name in getData and each feeding its own
     * grid in tiled mode.
     */
    private List<MenuItemPower> menuItemPowersByAdmin = new ArrayList<>();
    private List<MenuItemPower> menuItemPowersByWorkFlow = new ArrayList<>();
    private List<MenuItemPower> menuItemPowersByPersonal = new ArrayList<>();
    private List<MenuItemPower> menuItemPowersByDataView = new ArrayList<>();

    /**
     * true shows the category grids, false the plain list; loaded per user in onCreateView and
     * flipped by the arrange button.
     */
    private boolean isArrange;
    /**
     * Account name read from shared preferences; it keys both the database queries and the saved
     * layout flag.
     */
    private String userCode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_second, container, false);
        try {
            userCode = SPUtils.getSPString(getActivity(), "account_username");
            // The key includes the user code so each account on the device keeps its own layout
            // choice.
            isArrange = SPUtils.getSPBoolean(getActivity(), "rem_arrange_" + userCode);
            menuIControl = new MenuIControl(getActivity());
            mListView = view.findViewById(R.id.list_view);
            ibArrange = view.findViewById(R.id.ib_arrange);
            ibArrange.setOnClickListener(this);
            view.findViewById(R.id.ib_setting).setOnClickListener(this);

            gridViewByAdmin = view.findViewById(R.id.gv_admain);
            gridViewByWorkFlow = view.findViewById(R.id.gv_workflow);
            gridViewByPersonal = view.findViewById(R.id.gv_personal);
            gridViewByDataView = view.findViewById(R.id.gv_data_view);

            rlAdmin = view.findViewById(R.id.rl_admin);
            rlWorkFlow = view.findViewById(R.id.rl_workflow);
            rlPersonal = view.findViewById(R.id.rl_personal);
            rlDataView = view.findViewById(R.id.rl_data_view);

            mListView.setOnItemClickListener(itemClickListener);
            // Fills menuItemPowers before the adapter is built on it; when the fragment resumes,
            // getData clears and re-queries this same list, so items are not held twice.
            DBManager.instance(getActivity()).getMenuItemPowerTable().queryMenuItems(userCode, menuItemPowers);
            menuItemAdapter = new MenuItemAdapter(getActivity(), menuItemPowers);
            mListView.setAdapter(menuItemAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so data changed while the fragment was paused is shown on
        // return.
        getData();
    }

    private void getData() {
        // Clearing first keeps each query from appending onto items from the previous load.
        menuItemPowers.clear();
        menuItemPowersByAdmin.clear();
        menuItemPowersByWorkFlow.clear();
        menuItemPowersByPersonal.clear();
        menuItemPowersByDataView.clear();
        DBManager.instance(getActivity()).getMenuItemPowerTable().queryMenuItems(userCode, menuItemPowers);
        // Each category list is filled by matching a node name; a category with no items leaves
        // its list empty, and setStatusView then hides that grid.
        DBManager.instance(getActivity()).getMenuItemPowerTable().queryMenuItemsByNode(userCode, menuItemPowersByAdmin, "行政办公");
        DBManager.instance(getActivity()).getMenuItemPowerTable().queryMenuItemsByNode(userCode, menuItemPowersByWorkFlow, "工作流");
        DBManager.instance(getActivity()).getMenuItemPowerTable().queryMenuItemsByNode(userCode, menuItemPowersByPersonal, "个人事务");
        DBManager.instance(getActivity()).getMenuItemPowerTable().queryMenuItemsByNode(userCode, menuItemPowersByDataView, "数据可视化");
        setStatusView(isArrange);
    }

    /**
     * 应用排列状态
     *
     * @param isArrange true:显示平铺样式，false:显示默认列表样式
     */
    private void setStatusView(boolean isArrange) {
        // In tiled mode the four categories are handled alike: a non-empty list gets a fresh
        // MenuILandscapeAdapter and its header and grid are shown, while an empty one has its grid
        // hidden.
        if (isArrange) {
            mListView.setVisibility(View.GONE);
            if (menuItemPowersByAdmin != null && menuItemPowersByAdmin.size() > 0) {
                // menuItemByLandscapeAdapter is overwritten per category, so afterwards it holds
                // only the last non-empty category's adapter; each grid keeps its own through
                // setAdapter.
                menuItemByLandscapeAdapter = new MenuILandscapeAdapter(getActivity(), menuItemPowersByAdmin, menuIControl);
                gridViewByAdmin.setAdapter(menuItemByLandscapeAdapter);
                rlAdmin.setVisibility(View.VISIBLE);
                gridViewByAdmin.setVisibility(View.VISIBLE);
            } else {
                gridViewByAdmin.setVisibility(View.GONE);
            }
            if (menuItemPowersByWorkFlow != null && menuItemPowersByWorkFlow.size() > 0) {
                menuItemByLandscapeAdapter = new MenuILandscapeAdapter(getActivity(), menuItemPowersByWorkFlow, menuIControl);
                rlWorkFlow.setVisibility(View.VISIBLE);
                gridViewByWorkFlow.setAdapter(menuItemByLandscapeAdapter);
                gridViewByWorkFlow.setVisibility(View.VISIBLE);
            } else {
                gridViewByWorkFlow.setVisibility(View.GONE);
            }
            if (menuItemPowersByPersonal != null && menuItemPowersByPersonal.size() > 0) {
                menuItemByLandscapeAdapter = new MenuILandscapeAdapter(getActivity(), menuItemPowersByPersonal, menuIControl);
                rlPersonal.setVisibility(View.VISIBLE);
                gridViewByPersonal.setAdapter(menuItemByLandscapeAdapter);
                gridViewByPersonal.setVisibility(View.VISIBLE);
            } else {
                gridViewByPersonal.setVisibility(View.GONE);
            }
            if (menuItemPowersByDataView != null && menuItemPowersByDataView.size() > 0) {
                menuItemByLandscapeAdapter = new MenuILandscapeAdapter(getActivity(), menuItemPowersByDataView, menuIControl);
                rlDataView.setVisibility(View.VISIBLE);
                gridViewByDataView.setAdapter(menuItemByLandscapeAdapter);
                gridViewByDataView.setVisibility(View.VISIBLE);
            } else {
                gridViewByDataView.setVisibility(View.GONE);
            }
            // The button icon reflects the current mode: arrange_icon2 for tiled, arrange_icon1
            // for the list.
            ibArrange.setImageResource(R.drawable.arrange_icon2);
        } else {
            // The list adapter already wraps menuItemPowers, so notifying it is enough after
            // getData refilled that list.
            menuItemAdapter.notifyDataSetChanged();
            mListView.setVisibility(View.VISIBLE);
            // Both headers and grids are hidden here, so switching back from tiled mode leaves
            // only the list on screen.
            rlAdmin.setVisibility(View.GONE);
            gridViewByAdmin.setVisibility(View.GONE);
            rlWorkFlow.setVisibility(View.GONE);
            gridViewByWorkFlow.setVisibility(View.GONE);
            rlPersonal.setVisibility(View.GONE);
            gridViewByPersonal.setVisibility(View.GONE);
            rlDataView.setVisibility(View.GONE);
            gridViewByDataView.setVisibility(View.GONE);
            ibArrange.setImageResource(R.drawable.arrange_icon1);
        }
    }

    /**
     * 列表点击事件
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes menuItemPowers directly, which matches the rows because the list
            // adapter is built on that same list object.
            MenuItemPower menuItemPower = menuItemPowers.get(i);
            if (menuItemPower == null) {
                return;
            }
            menuIControl.onClickListener(menuItemPower);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_arrange://切换、选择显示方式
                // Flips the mode, saves it under this user's key so the choice persists, then
                // redraws from the data already loaded without querying the database again.
                if (isArrange) {
                    isArrange = false;
                } else {
                    isArrange = true;
                }
                SPUtils.put(getActivity(), "rem_arrange_" + userCode, isArrange);
                setStatusView(isArrange);
                break;
            case R.id.ib_setting://跳转到设置
                startActivity(new Intent(getActivity(), AppSettingActivity.class));
                break;
        }
    }


}
