/*
 * Shows which group members have and have not read one group message, with two tabs switching
 * between the unread and read lists. The screen registers on EventBus, posts a request event
 * carrying the group and message ids, and receives the two lists back as separate events that are
 * cached in unreads and reads. The id field tracks the selected tab ("1" for unread, "2" for
 * read), and the list matching it is copied into contactsInfos, the list bound to the adapter.
 * setNoView swaps in an empty-state view when that list has no entries.
 */
package com.nt.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.R;
import com.nt.adapter.SearchAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Types;
import com.nt.event.IContactsEvent;
import com.nt.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Desc：群消息接收情况
 */

public class ClusterMessageStatusActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    private ListView mListView;

    /**
     * Tab definitions in display order. Each index matches the child index in managerTypeLayout,
     * which the tab click handler relies on.
     */
    private ArrayList<Types> types = new ArrayList<>();
    private LinearLayout managerTypeLayout; //分类
    private int selectCategoryPosition = 0; //选中的分类位置
    private SearchAdapter searchAdapter;
    /**
     * Rows currently displayed. The list is cleared and refilled in place, since this instance was
     * given to the adapter.
     */
    private List<ContactsInfo> contactsInfos = new ArrayList<>();
    /**
     * Latest lists from the reply events, kept so switching tabs redraws without a new request.
     */
    private List<ContactsInfo> unreads = new ArrayList<>();
    private List<ContactsInfo> reads = new ArrayList<>();
    private TextView tvUnreadStatus;
    private RelativeLayout rlUnreadStatus;
    /**
     * Id of the selected tab. It starts at "1" so unread members show first, and it must stay in
     * step with selectCategoryPosition.
     */
    private String id = "1";

    private String messageId;
    private String clusterId;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_cluster_message_status;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        try{
            // Registered before getData posts the request so replies delivered right away reach
            // onIContactsEvent. The check avoids registering twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            initTitle("消息接收人员列表");

            types.add(new Types("1","未读"));
            types.add(new Types("2","已读"));

            messageId = getIntent().getStringExtra("messageId");
            clusterId = getIntent().getStringExtra("clusterId");

            managerTypeLayout = findViewById(R.id.category_layout_attendance);
            mListView = findViewById(R.id.list_view);
            rlUnreadStatus = findViewById(R.id.rl_unread_status);
            tvUnreadStatus = findViewById(R.id.tv_unread_status);

            searchAdapter = new SearchAdapter(this,contactsInfos);
            mListView.setAdapter(searchAdapter);
            addSection();
            getData();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void getData(){

        try{
            JSONObject jsonObject = new JSONObject();
            // The request body pairs groupId with the cluster id and chatId with the message id
            // from the intent extras. Either is null if its extra is missing.
            jsonObject.put("groupId",clusterId);
            jsonObject.put("chatId",messageId);
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.CLUSTER_MESSAGE_STATUS, jsonObject.toString()));
        }catch(Exception  e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here so no further list events update the views of a finished screen.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(final IContactsEvent event) {

        // Each reply always refreshes its cache but redraws the list only when it matches the
        // selected tab. For example, a read list that arrives while the unread tab is showing is
        // stored and appears later when the user switches.
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.CLUSTER_MESSAGE_STATUS_READ) {
            reads.clear();
            reads.addAll(event.getList());
            if(id.equals("2")){
                contactsInfos.clear();
                contactsInfos.addAll(reads);
                setNoView(contactsInfos);
                searchAdapter.notifyDataSetChanged();
            }
        }
        else if(event.getEContactsAction() == IContactsEvent.EContactsAction.CLUSTER_MESSAGE_STATUS_UNREAD){
            unreads.clear();
            unreads.addAll(event.getList());
            if(id.equals("1")){
                contactsInfos.clear();
                contactsInfos.addAll(unreads);
                setNoView(contactsInfos);
                searchAdapter.notifyDataSetChanged();
            }
        }

    }

    private void initTitle(String titleName) {
        TextView title = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        title.setText(titleName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
        }
    }

    /**
     * An empty list hides the ListView and shows the placeholder. The placeholder icon and text
     * follow the selected tab, not which list was passed in.
     */
    private void setNoView(List<ContactsInfo> contactsInfos){
        if(contactsInfos.size() == 0){
            rlUnreadStatus.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        else{
            rlUnreadStatus.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        if(id.equals("1")){
            Drawable drawable = getResources().getDrawable(R.drawable.unread_icon);
            // setCompoundDrawables needs explicit bounds, set here to the drawable's own minimum
            // size and placed above the text.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvUnreadStatus.setCompoundDrawables(null, drawable, null, null);
            tvUnreadStatus.setText("已无未读人员~");

        }
        else{
            Drawable drawable = getResources().getDrawable(R.drawable.read_icon);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvUnreadStatus.setCompoundDrawables(null, drawable, null, null);
            tvUnreadStatus.setText("已无已读人员~");
        }
    }

    private void addSection() {

        for (int i = 0; i < types.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.item_classify, null);
            final TextView name = (TextView) view.findViewById(R.id.name);
            final TextView line = (TextView) view.findViewById(R.id.line);

            RelativeLayout relativeLayout = view.findViewById(R.id.layout_classify);
            // Each tab gets an equal share of the screen width and a 40dp height; for example,
            // 1080 px over two tabs gives 540 px each.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mScreenWidth / types.size(), DensityUtils.dp2px(this, 40));
            relativeLayout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
            // The underline width follows the label length at 16sp per character. For example, a
            // two-character label with 16sp at 48 px gives 96 px.
            params.width = types.get(i).getName().length() * DensityUtils.sp2px(this, 16);
            line.setLayoutParams(params);

            if (i == selectCategoryPosition) {
                name.setTextColor(getResources().getColor(R.color.color_blue));
                line.setBackgroundColor(getResources().getColor(R.color.color_blue));
            } else {
                name.setTextColor(getResources().getColor(R.color.color_message));
                line.setBackgroundColor(getResources().getColor(R.color.color_white));
            }
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   try{
                       // Tapping the tab that is already selected does nothing.
                       if (types.get(position).getId().equals(types.get(selectCategoryPosition).getId()))
                           return;
                       // The previous tab is found by child index so its colours can be reset
                       // before the new one is highlighted.
                       View leftView = managerTypeLayout.getChildAt(selectCategoryPosition);
                       TextView leftName = (TextView) leftView.findViewById(R.id.name);
                       TextView leftLine = (TextView) leftView.findViewById(R.id.line);
                       leftName.setTextColor(getResources().getColor(R.color.color_message));
                       leftLine.setBackgroundColor(getResources().getColor(R.color.color_white));

                       selectCategoryPosition = position;
                       name.setTextColor(getResources().getColor(R.color.color_blue));
                       line.setBackgroundColor(getResources().getColor(R.color.color_blue));

                       // After a switch the cached list is shown at once. If its reply has not
                       // arrived yet, the empty placeholder appears.
                       id = types.get(selectCategoryPosition).id;
                       contactsInfos.clear();
                       if(id.equals("1")){
                           contactsInfos.addAll(unreads);
                       }
                       else{
                           contactsInfos.addAll(reads);
                       }
                       setNoView(contactsInfos);
                       searchAdapter.notifyDataSetChanged();

                   }catch(Exception e){
                       e.printStackTrace();
                   }
                }
            });

            name.setText(types.get(i).getName());
            managerTypeLayout.addView(view, managerTypeLayout.getChildCount());
        }
    }
}
