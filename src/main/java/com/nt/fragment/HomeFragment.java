/*
 * Builds the home tab: a header with five message categories showing counts and badges, a list of
 * recent conversations loaded from the local database, and a no-network indicator. The fragment
 * registers with EventBus when its view is created and unregisters in onDestroy. Between those
 * points, chat and delete events reload the conversation list, one chat event type re-renders the
 * counters, and login events toggle the indicator. Each reload clears messageInfos in place,
 * refills it with queryMessageRecentlyMessageList and then notifies the adapter. Header taps open
 * web pages built from the employee number and token, list taps open a chat, and a long-press menu
 * removes a conversation.
 */
package com.nt.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.activity.GlobalSearchActivity;
import com.nt.activity.MainActivity;
import com.nt.adapter.MessagesAdapter;
import com.nt.application.App;
import com.nt.bean.MenuItemPower;
import com.nt.bean.MessageInfo;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IMessageEvent;
import com.nt.event.LoginEvent;
import com.nt.scan.ZxingScanActivity;
import com.nt.utils.SPUtils;
import com.nt.view.PopupList;
import com.nt.web.WebViewActivity;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Host cast used only by the settings button, which calls its toggle().
     */
    private MainActivity activity;

    private TextView tvMessageNotification, tvMessageAgenda, tvMessageNotice,
            tvMessageNews, tvMessageEmail;
    private RelativeLayout rlInform, rlBacklog, rlNotice, rlNews, rlEamil;
    /**
     * Read once in onCreateView from preferences. Every web URL built in onClick embeds them, and
     * empNo is sent both as empno and as imServer.
     */
    private String empNo, userToken;
    private BadgeView badgeViewNotification, badgeViewAgenda, badgeViewNotice,
            badgeViewNews, badgeViewEamil;
    /**
     * Hidden or shown by the LoginEvent handler; it also has this fragment as click listener,
     * though onClick has no branch for it.
     */
    private AVLoadingIndicatorView noNetworkTips;

    /**
     * One list object for the fragment's whole life, given to the adapter in onCreateView.
     * Refreshes clear and refill this same list instead of assigning a new one, then call
     * notifyDataSetChanged.
     */
    private List<MessageInfo> messageInfos = new ArrayList<>();
    private MessagesAdapter messagesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // EventBus throws if the same subscriber registers twice. onCreateView can run again while
        // the fragment lives, and unregistering happens only in onDestroy, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Any setup failure is printed and the inflated view is still returned, possibly with some
        // fields left unset.
        try {
            empNo = SPUtils.getSPString(getActivity(),
                    "account_username");
            userToken = SPUtils.getSPString(getActivity(), "userToken");
            activity = (MainActivity) getActivity();
            noNetworkTips = view.findViewById(R.id.no_network_tips);
            noNetworkTips.setOnClickListener(this);
            ListView listView = view.findViewById(R.id.list_view);
            view.findViewById(R.id.ib_setting).setOnClickListener(this);
            view.findViewById(R.id.ib_message).setOnClickListener(this);
            view.findViewById(R.id.rl_search).setOnClickListener(this);

            // Inflated without a parent and added as a list header, so it scrolls with the
            // conversations and takes adapter position 0.
            View headView = View.inflate(getActivity(), R.layout.layout_head,
                    null);
            tvMessageNotification = headView
                    .findViewById(R.id.tv_message_notification);
            tvMessageAgenda = headView.findViewById(R.id.tv_message_agenda);
            tvMessageNotice = headView.findViewById(R.id.tv_message_notice);
            tvMessageNews = headView.findViewById(R.id.tv_message_news);
            tvMessageEmail = headView.findViewById(R.id.tv_message_email);

            rlBacklog = headView.findViewById(R.id.rl_backlog);
            rlInform = headView.findViewById(R.id.rl_inform);
            rlNotice = headView.findViewById(R.id.rl_notice);
            rlNews = headView.findViewById(R.id.rl_news);
            rlEamil = headView.findViewById(R.id.rl_email);
            badgeViewNotification = headView
                    .findViewById(R.id.badge_view_notification);
            badgeViewAgenda = headView.findViewById(R.id.badge_view_agenda);
            badgeViewNotice = headView.findViewById(R.id.badge_view_notice);
            badgeViewNews = headView.findViewById(R.id.badge_view_news);
            badgeViewEamil = headView.findViewById(R.id.badge_view_email);
            headView.findViewById(R.id.rl_inform).setOnClickListener(this);
            headView.findViewById(R.id.rl_backlog).setOnClickListener(this);
            headView.findViewById(R.id.rl_notice).setOnClickListener(this);
            headView.findViewById(R.id.rl_news).setOnClickListener(this);
            headView.findViewById(R.id.rl_email).setOnClickListener(this);
            headView.findViewById(R.id.ib_head_notification).setOnClickListener(
                    this);
            headView.findViewById(R.id.ib_head_agenda).setOnClickListener(this);
            headView.findViewById(R.id.ib_head_notice).setOnClickListener(this);
            headView.findViewById(R.id.ib_head_news).setOnClickListener(this);
            headView.findViewById(R.id.ib_head_email).setOnClickListener(this);
            // The header goes on before setAdapter, the order older platform versions require for
            // header views.
            listView.addHeaderView(headView);

            messagesAdapter = new MessagesAdapter(getActivity(), messageInfos);
            listView.setAdapter(messagesAdapter);
            listView.setOnItemClickListener(this);
            PopupList popupList = new PopupList(getActivity());
            // Long-press menu on list rows; its entries come from the delete_array string
            // resource.
            popupList.bind(listView, Arrays.asList(getActivity().getResources().getStringArray(R.array.delete_array)), new PopupList.PopupListListener() {
                @Override
                public boolean showPopupList(View adapterView, View contextView, int contextPosition) {
                    // Position 0 is the header, so the menu only opens on conversation rows.
                    return contextPosition > 0;
                }

                @Override
                public void onPopupListClick(View contextView, int contextPosition, int position) {
                    // Menu entry 0 is the only handled action. contextPosition is shifted by one
                    // for the header, so row 1 is messageInfos index 0.
                    if (position == 0) {
                        MessageInfo messageInfo = messageInfos.get(contextPosition - 1);
                        if (messageInfo == null) {
                            return;
                        }
                        // Marks the conversation hidden in memory and in the database by its jid.
                        // It then posts an on_delete event, which this fragment's own
                        // IMessageEvent handler also receives, before removing the row locally and
                        // redrawing.
                        messageInfo.setStatus(1);
                        DBManager.instance(getActivity()).getMessageInfoDb().updateShowTypebyJid(messageInfo.getToJid(), 1, 1);
                        EventBus.getDefault().post(new IMessageEvent(messageInfo.getToJid(), IMessageEvent.MsgExecution.on_delete));
                        messageInfos.remove(messageInfo);
                        messagesAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Draws the header counters once from the App static counts; later updates come from
            // refresh_messages_count events.
            setCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Every type except refresh_messages_count ends in the same reload from the database; the
     * branches differ only in which inputs skip it. For on_receive, a null list reloads only when
     * a single MessageInfo is attached, and an empty list skips the reload entirely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IChatEvent event) {
        if (event.getType() == IChatEvent.MsgType.on_receive) {
            List<MessageInfo> msgList = event.getMessageList();
            if (msgList == null) {
                if (event.getMessageInfo() == null) {
                    return;
                }
                messageInfos.clear();
                DBManager.instance(getActivity()).getMessageInfoDb()
                        .queryMessageRecentlyMessageList(messageInfos);
                messagesAdapter.notifyDataSetChanged();
                return;
            }
            if (msgList.size() == 0) {
                return;
            }
            messageInfos.clear();
            DBManager.instance(getActivity()).getMessageInfoDb()
                    .queryMessageRecentlyMessageList(messageInfos);
            messagesAdapter.notifyDataSetChanged();

        } else if (event.getType() == IChatEvent.MsgType.on_send_start) {
            if (event.getMessageInfo() == null) {
                return;
            }
            messageInfos.clear();
            DBManager.instance(getActivity()).getMessageInfoDb()
                    .queryMessageRecentlyMessageList(messageInfos);
            messagesAdapter.notifyDataSetChanged();

        } else if (event.getType() == IChatEvent.MsgType.on_send_refresh) {
            if (event.getMessageInfo() == null) {
                return;
            }
            messageInfos.clear();
            DBManager.instance(getActivity()).getMessageInfoDb()
                    .queryMessageRecentlyMessageList(messageInfos);
            messagesAdapter.notifyDataSetChanged();
        } else if (event.getType() == IChatEvent.MsgType.on_refresh) {
            messageInfos.clear();
            DBManager.instance(getActivity()).getMessageInfoDb()
                    .queryMessageRecentlyMessageList(messageInfos);
            messagesAdapter.notifyDataSetChanged();
        } else if (event.getType() == IChatEvent.MsgType.refresh_messages_count) {
            setCount();
        } else {
            messageInfos.clear();
            DBManager.instance(getActivity()).getMessageInfoDb()
                    .queryMessageRecentlyMessageList(messageInfos);
            messagesAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Renders each category line as HTML with its count wrapped in a red font tag, so a count of 3
     * shows the sentence with a red 3 in the parentheses. Each badge is visible with its count
     * when the count is nonzero, and GONE, taking no space, when it is 0.
     */
    private void setCount() {
        tvMessageNotification.setText(Html
                .fromHtml("今天有 (" + "<font color='#FF0000'>"
                        + App.notifyCount + "</font>" + ") 条通知消息"));
        tvMessageAgenda.setText(Html.fromHtml("今天有 (" + "<font color='#FF0000'>"
                + App.todoCount + "</font>" + ") 条待办日程处理"));
        tvMessageNotice.setText(Html.fromHtml("今天有 (" + "<font color='#FF0000'>"
                + App.noticeCount + "</font>" + ") 条公告消息"));
        tvMessageNews.setText(Html.fromHtml("今天有 (" + "<font color='#FF0000'>"
                + App.newsCount + "</font>" + ") 条新闻消息"));
        tvMessageEmail.setText(Html.fromHtml("今天有 (" + "<font color='#FF0000'>"
                + App.emailCount + "</font>" + ") 条邮件消息"));
        if (App.notifyCount != 0) {
            badgeViewNotification.setVisibility(View.VISIBLE);
            badgeViewNotification.setBadgeCount(App.notifyCount);

        } else {
            badgeViewNotification.setVisibility(View.GONE);
        }
        if (App.todoCount != 0) {
            badgeViewAgenda.setVisibility(View.VISIBLE);
            badgeViewAgenda.setBadgeCount(App.todoCount);

        } else {
            badgeViewAgenda.setVisibility(View.GONE);
        }
        if (App.noticeCount != 0) {
            badgeViewNotice.setVisibility(View.VISIBLE);
            badgeViewNotice.setBadgeCount(App.noticeCount);

        } else {
            badgeViewNotice.setVisibility(View.GONE);
        }
        if (App.newsCount != 0) {
            badgeViewNews.setVisibility(View.VISIBLE);
            badgeViewNews.setBadgeCount(App.newsCount);
        } else {
            badgeViewNews.setVisibility(View.GONE);
        }
        if (App.emailCount != 0) {
            badgeViewEamil.setVisibility(View.VISIBLE);
            badgeViewEamil.setBadgeCount(App.emailCount);
        } else {
            badgeViewEamil.setVisibility(View.GONE);
        }


    }

    /**
     * Only on_delete events act; one without a message is ignored. Exceptions from the reload are
     * printed, not rethrown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IMessageEvent event) {
        if (event.getType() == IMessageEvent.MsgExecution.on_delete) {
            try {
                if (event.getMessage() == null) {
                    return;
                }
                messageInfos.clear();
                DBManager.instance(getActivity()).getMessageInfoDb()
                        .queryMessageRecentlyMessageList(messageInfos);
                messagesAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent event) {
        // connection_interrupted shows the indicator and re_logon_completed hides it.
        if (event.getStatus() == LoginEvent.eConnect.re_logon_completed) {
            noNetworkTips.setVisibility(View.GONE);
        } else if (event.getStatus() == LoginEvent.eConnect.connection_interrupted) {
            noNetworkTips.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reloads the list before super.onResume, so changes written to the database while the
     * fragment was paused show on return. A failure leaves the old rows and is printed.
     */
    @Override
    public void onResume() {
        try {
            messageInfos.clear();
            DBManager.instance(getActivity()).getMessageInfoDb()
                    .queryMessageRecentlyMessageList(messageInfos);
            messagesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded register in onCreateView; after this, no more events reach the
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows or hides one header row: type 1 is the notification row, 2 the to-do row, 3 notice, 4
     * news and 5 email. Any other value changes nothing. For example, setView(3, false) sets
     * rlNotice to GONE.
     */
    public void setView(int MobileType, boolean isEnable) {
        switch (MobileType) {
            case 1:
                if (isEnable) {
                    rlInform.setVisibility(View.VISIBLE);
                } else {
                    rlInform.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (isEnable) {
                    rlBacklog.setVisibility(View.VISIBLE);
                } else {
                    rlBacklog.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (isEnable) {
                    rlNotice.setVisibility(View.VISIBLE);
                } else {
                    rlNotice.setVisibility(View.GONE);
                }
                break;
            case 4:
                if (isEnable) {
                    rlNews.setVisibility(View.VISIBLE);
                } else {
                    rlNews.setVisibility(View.GONE);
                }
                break;
            case 5:
                if (isEnable) {
                    rlEamil.setVisibility(View.VISIBLE);
                } else {
                    rlEamil.setVisibility(View.GONE);
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        MenuItemPower menuItemPower;
        // The four portal entries work alike: look up a MenuItemPower for empNo and a fixed app
        // code, record the click time in App.oldCurrentTime, build the URL, and open
        // WebViewActivity with url, from=1, a title and the app code. A lookup or launch exception
        // is printed and nothing opens.
        switch (v.getId()) {
            case R.id.ib_head_notification:
            case R.id.rl_inform: {
                try {
                    menuItemPower = DBManager.instance(getActivity()).getMenuItemPowerTable()
                            .queryMenuItemsByAPPCode(empNo, "027");
                    App.oldCurrentTime = System.currentTimeMillis();

                    String url = null;
                    if (menuItemPower == null) {
                        // Without a MenuItemPower row for this appCode, a fixed portal URL is
                        // used. That URL already contains '?', so the query string goes on with
                        // "&empno=". With a row, it is appended to getMobileUrl() with a '?'.
                        url = "https://portal.example" + "/portal/getMoreAnno?noticebulletin=tz" + "&startH=H5" + "&empno=" + empNo + "&imServer=" + empNo + "&specialUserToken=" + userToken;
                    } else {
                        url = menuItemPower.getMobileUrl() + "?empno=" + empNo + "&imServer=" + empNo + "&specialUserToken=" + userToken;
                    }

                    Intent mIntent = new Intent(getActivity(), WebViewActivity.class);
                    mIntent.putExtra("url", url);
                    mIntent.putExtra("from", 1);
                    mIntent.putExtra("title", "通知");
                    mIntent.putExtra("appCode", "027");
                    startActivity(mIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            break;
            case R.id.ib_head_agenda:
            case R.id.rl_backlog: {
                // Captured before the database lookup; the same value goes into the time parameter
                // on both URL paths.
                long time = System.currentTimeMillis();
                try {
                    MenuItemPower menuItemPower1 = DBManager.instance(getActivity())
                            .getMenuItemPowerTable().queryMenuItemsByAPPCode(
                                    empNo, "036");
                    App.oldCurrentTime = System.currentTimeMillis();

                    String url = "";
                    // The fallback URL ends in '?', so it starts with "time=". A configured one
                    // gets "?time=", so a mobile URL of "X" becomes "X?time=...&empno=...".
                    if (menuItemPower1 == null) {
                        url = "https://portal.example" + "/portal/toWorkFlow?"
                                + "time=" + time + "&empno=" + empNo + "&imServer="
                                + empNo + "&specialUserToken=" + userToken;
                    } else {
                        url = menuItemPower1
                                .getMobileUrl()
                                + "?time="
                                + time
                                + "&empno="
                                + empNo
                                + "&imServer="
                                + empNo
                                + "&specialUserToken=" + userToken;
                    }

                    Intent mIntent1 = new Intent(getActivity(),
                            WebViewActivity.class);
                    mIntent1.putExtra("url", url);
                    mIntent1.putExtra("from", 1);
                    mIntent1.putExtra("title", "我的待办");
                    mIntent1.putExtra("appCode", "036");
                    startActivity(mIntent1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
            break;
            case R.id.ib_head_notice:
            case R.id.rl_notice: {
                try {
                    MenuItemPower menuItemPower1 = DBManager.instance(getActivity())
                            .getMenuItemPowerTable().queryMenuItemsByAPPCode(
                                    empNo, "028");
                    App.oldCurrentTime = System.currentTimeMillis();

                    String url = "";
                    // Same pattern as the notification branch, with a different fallback query
                    // parameter.
                    if (menuItemPower1 == null) {
                        url = "https://portal.example" + "/portal/getMoreAnno?noticebulletin=gg" + "&startH=H5" + "&empno=" + empNo + "&imServer=" + empNo + "&specialUserToken=" + userToken;
                    } else {
                        url = menuItemPower1
                                .getMobileUrl()
                                + "?empno="
                                + empNo
                                + "&imServer="
                                + empNo
                                + "&specialUserToken=" + userToken;
                    }

                    Intent mIntent1 = new Intent(getActivity(),
                            WebViewActivity.class);
                    mIntent1.putExtra("url", url);
                    mIntent1.putExtra("from", 1);
                    mIntent1.putExtra("title", "公示公告");
                    mIntent1.putExtra("appCode", "028");
                    startActivity(mIntent1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            break;
            case R.id.ib_head_news:
            case R.id.rl_news: {
                try {
                    MenuItemPower menuItemPower1 = DBManager.instance(getActivity()).getMenuItemPowerTable()
                            .queryMenuItemsByAPPCode(empNo, "026");
                    App.oldCurrentTime = System.currentTimeMillis();

                    String url = "";
                    if (menuItemPower1 == null) {
                        // The fallback path ends in '?' and continues with "empno=", matching the
                        // configured form, which gets "?empno=".
                        url = "https://portal.example" + "/portal/toNewsListH5?" + "empno=" + empNo + "&imServer=" + empNo + "&specialUserToken=" + userToken;
                    } else {
                        url = menuItemPower1.getMobileUrl() + "?empno=" + empNo + "&imServer=" + empNo + "&specialUserToken=" + userToken;
                    }

                    Intent mIntent1 = new Intent(getActivity(), WebViewActivity.class);
                    mIntent1.putExtra("url", url);
                    mIntent1.putExtra("from", 1);
                    mIntent1.putExtra("title", "新闻信息");
                    mIntent1.putExtra("appCode", "026");
                    startActivity(mIntent1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            break;
            case R.id.ib_head_email:
            case R.id.rl_email: {
                try {
                    // Email skips the MenuItemPower lookup and always uses
                    // Constants.BASE_EAML_URL. It sends from=2, unlike the portal entries' from=1.
                    App.oldCurrentTime = System.currentTimeMillis();
                    String url = "";
                    url = Constants.BASE_EAML_URL + "/oa/pda/email/index.jsp?" + "empno=" + empNo + "&imServer="
                            + empNo + "&specialUserToken=" + userToken;
                    Intent mIntent1 = new Intent(getActivity(),
                            WebViewActivity.class);
                    mIntent1.putExtra("url", url);
                    mIntent1.putExtra("from", 2);
                    mIntent1.putExtra("title", "邮件");
                    mIntent1.putExtra("appCode", "01001");
                    startActivity(mIntent1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            break;
            case R.id.ib_setting: {

                activity.toggle();
            }
            break;
            case R.id.ib_message: {
                // Opens the scanner and passes this fragment's name as fromActivity.
                Intent intent = new Intent(getActivity(), ZxingScanActivity.class);
                intent.putExtra("fromActivity", "HomeFragment");
                startActivity(intent);


            }
            break;
            case R.id.rl_search: {
                startActivity(new Intent(getActivity(), GlobalSearchActivity.class));
            }
            break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list has one header view added in onCreateView, so adapter positions are shifted by
        // one. Position 1 is messageInfos index 0. Tapping the header itself gives position 0,
        // which is ignored.
        if (position < 1) {
            return;
        }
        // A null entry is skipped rather than opening an empty chat.
        MessageInfo messageInfo = messageInfos.get(position - 1);
        if (messageInfo == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // Account type 2 is sent as chat type 0 and every other account type as type 2; jid and
        // name come from the conversation's target.
        if (messageInfo.getAccountType() == 2) {
            intent.putExtra("type", 0);
        } else {
            intent.putExtra("type", 2);
        }
        intent.putExtra("jid", messageInfo.getToJid());
        intent.putExtra("name", messageInfo.getToName());
        startActivity(intent);
    }
}
