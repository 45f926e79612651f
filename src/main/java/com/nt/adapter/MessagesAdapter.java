/*
 * Builds the conversation list, turning each MessageInfo into a row with an unread badge, title,
 * head, time and a one-line preview of the latest message. getView reads the accountType to choose
 * between a one-to-one layout (type 2), which looks up a contact and shows a text head, and a
 * layout for all other types, which looks up a ClusterInfo and shows a fixed icon. Unread counts,
 * contacts and clusters are read from DBManager on every bind. The logged-in account id, read from
 * SPUtils under "account_username", decides when the sender prefix is dropped and when a mention
 * is matched.
 */
package com.nt.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nt.R;
import com.nt.bean.ClusterInfo;
import com.nt.bean.ContactsInfo;
import com.nt.bean.MessageInfo;
import com.nt.db.DBManager;
import com.nt.utils.ExpressionUtil;
import com.nt.utils.ImageAsy;
import com.nt.utils.SPUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {
    private Context mContext;
    private List<MessageInfo> mList;
    public DisplayImageOptions options;

    /**
     * Avatar loader built with head_icon as its drawable; reached only when headUrl is non-empty.
     */
    private ImageAsy imageAsy ;

    public MessagesAdapter(Context context, List<MessageInfo> lists) {
        this.mContext = context;
        this.mList = lists;
        imageAsy = new ImageAsy(mContext, R.drawable.head_icon,25);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_message, null);

            holder = new ViewHolder();

            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvHead = (TextView) convertView.findViewById(R.id.tv_head);

            holder.ivHead = (ImageButton) convertView.findViewById(R.id.iv_head);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
            holder.badgeView = (BadgeView) convertView.findViewById(R.id.badge_view);
            holder.groupSender = (TextView) convertView.findViewById(R.id.tv_group_sender);
            holder.groupAppointMe = (TextView) convertView
                    .findViewById(R.id.tv_group_appoint_me);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageInfo messageInfo = mList.get(position);
        //获取通知未读数
        int notReadCount = DBManager.instance(mContext)
                .getMessageInfoDb()
                .queryNotifyMessageNotReadCount(
                        messageInfo.getToJid());
        // Counts above 99 are capped in the badge: 150 shows "99+", 7 shows "7", and 0 hides the
        // badge.
        if (notReadCount > 0) {
            if (notReadCount > 99) {
                holder.badgeView.setText("99+");
            } else {
                holder.badgeView.setText(String.valueOf(notReadCount));
            }
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }

        // For account type 6 the preview gets the sender's name plus ":" unless the sender is the
        // logged-in account; every other type sets an empty prefix, which clears any text left by
        // a recycled row.
        String sender = "";
        if (messageInfo.getAccountType() == 6) {
            String senderJid;
            String senderName;
            if (messageInfo.getMessageType() == 8) {
                senderJid = messageInfo.getFromJID();
                senderName = messageInfo.getFromName();

            } else {
                senderJid = messageInfo.getFromJID();
                senderName = messageInfo.getFromName();

            }
            if (!senderJid.equals(SPUtils.getSPString(mContext, "account_username"))) {
                sender = senderName + ":";
            } else {
                sender = "";
            }
        }
        holder.groupSender.setText(sender);
        // For account type 2 with role 0, the tag reflects notifyStatus: 1 shows the read mark in
        // the message color, anything else the unread mark in blue; other roles clear it.
        if(messageInfo.getAccountType() == 2){
            if (messageInfo.getRole() == 0) {
                if (messageInfo.getNotifyStatus() == 1) {
                    holder.groupAppointMe.setText("[已读]");
                    holder.groupAppointMe.setTextColor(
                            mContext.getResources()
                                    .getColor(R.color.color_message));
                } else {
                    holder.groupAppointMe.setText("[未读]");
                    holder.groupAppointMe.setTextColor(
                            mContext.getResources()
                                    .getColor(R.color.color_blue));
                }
            } else {
                holder.groupAppointMe.setText("");
            }
        }else{
            getLeftViewString(messageInfo);
            // Other account types always clear the tag.
            holder.groupAppointMe.setText("");
        }


        // Same-day check: if the timestamp and now format to the same string under the
        // year_month_day pattern, only " HH:mm" is shown, leading space included; otherwise the
        // month_day pattern is used. A message sent today at 09:05 shows " 09:05".
        Date date = new Date(messageInfo.getTimestamp());
        Date now = new Date();
        SimpleDateFormat sf = new SimpleDateFormat(mContext.getResources().getString(R.string.year_month_day));

        if (sf.format(now).equals(sf.format(date))) {
            sf = new SimpleDateFormat(" HH:mm");
            holder.tvTime.setText(sf.format(date));
        } else {
            sf = new SimpleDateFormat(mContext.getResources().getString(R.string.month_day));
            holder.tvTime.setText(sf.format(date));
        }

        if (messageInfo.getAccountType() == 2) {

            // The title falls back in order: the contact's fName, then toName, then fromName, then
            // fromJID.
            ContactsInfo contactsInfo = DBManager.instance(mContext).getContactsInfoDb().findByJid(messageInfo.getToJid());
            // the avatar image is not loaded here, so the text head is always shown
            String headUrl = "";
            String name = "";
            if (contactsInfo != null) {
                name = contactsInfo.getfName();
            } else {
                if (!TextUtils.isEmpty(messageInfo.getToName())) {
                    name = messageInfo.getToName();
                } else {
                    if (!TextUtils.isEmpty(messageInfo.getFromName())) {
                        name = messageInfo.getFromName();
                    } else {
                        name = messageInfo.getFromJID();
                    }
                }
            }
            holder.tvName.setText(name);

            // The text head is the last two characters of the title, so "ABCDE" shows "DE"; for
            // titles of two characters or fewer it shows toName instead of the title.
            String str = "";
            if(name.length() > 2){
                str = TextUtils.isEmpty(name)?"":name.substring(name.length() - 2);
            }else {
                str = messageInfo.getToName();
            }
            holder.tvHead.setText(str);


            if(!TextUtils.isEmpty(headUrl)){    //头像不为空
                imageAsy.showImage(messageInfo.getToImageURL(), holder.ivHead);
                holder.ivHead.setBackground(null);
                holder.ivHead.setVisibility(View.VISIBLE);
                holder.tvHead.setVisibility(View.GONE);
             }else{
                // The blue background goes on ivHead, which is hidden here while the text head is
                // shown.
                holder.ivHead.setBackground(mContext.getResources().getDrawable(R.drawable.bg_blue));
                holder.ivHead.setVisibility(View.GONE);
                holder.tvHead.setVisibility(View.VISIBLE);
            }
        } else {
            // 群消息
            ClusterInfo cluster = DBManager.instance(mContext).getClusterInfoDb().queryByGroupId(messageInfo.getToJid());
            // Every non-2 account type shows message_icon on blue and hides the text head.
            holder.ivHead.setBackground(mContext.getResources().getDrawable(R.drawable.bg_blue));
            holder.ivHead.setVisibility(View.VISIBLE);
            holder.tvHead.setVisibility(View.GONE);
            holder.ivHead.setImageResource(R.drawable.message_icon);
            // The cluster name is used when present; with no cluster or an empty name, the title
            // falls back to toName, then fromName, then toJid.
            if (cluster == null) {
                if (messageInfo.getToName() != null && messageInfo.getToName().length() > 0) {
                    holder.tvName.setText(messageInfo.getToName());
                } else {
                    if (!TextUtils.isEmpty(messageInfo.getFromName())) {
                        holder.tvName.setText(messageInfo.getFromName());
                    } else {
                        holder.tvName.setText(messageInfo.getToJid());
                    }
                }
            } else {
                if (TextUtils.isEmpty(cluster.getName())) {
                    if (messageInfo.getToName() != null && messageInfo.getToName().length() > 0) {
                        holder.tvName.setText(messageInfo.getToName());
                    } else {
                        if (!TextUtils.isEmpty(messageInfo.getFromName())) {
                            holder.tvName.setText(messageInfo.getFromName());
                        } else {
                            holder.tvName.setText(messageInfo.getToJid());
                        }
                    }
                } else {
                    holder.tvName.setText(cluster.getName());
                }
            }
        }

        // 文字类型
        if (messageInfo.getMessageType() == 1) {
            // Each messageType maps to a preview; only types 1, 7 and 8 draw on the message
            // itself, the rest show fixed bracketed labels.
            SpannableString spannableString = ExpressionUtil.getExpressionString(
                    mContext, messageInfo.getContent(),
                    1);
            holder.tvMessage.setText(spannableString);

        } else if (messageInfo.getMessageType() == 2) {
            holder.tvMessage.setText(mContext.getResources().getString(R.string.pic_brackets));
        } else if (messageInfo.getMessageType() == 5) {
            holder.tvMessage.setText("[文本]");
        } else if (messageInfo.getMessageType() == 7) {

            // Type 7 content is parsed as HTML, so its markup renders as styled text instead of
            // visible tags.
            holder.tvMessage.setText(Html.fromHtml(messageInfo.getContent()));

        } else if (messageInfo.getMessageType() == 3) {
            holder.tvMessage.setText(mContext.getResources().getString(R.string.sound_brackets));
        } else if (messageInfo.getMessageType() == 21) {
            holder.tvMessage.setText("[MP3]");
        } else if (messageInfo.getMessageType() == 20) {
            holder.tvMessage.setText(mContext.getResources().getString(R.string.file_brackets));
        } else if (messageInfo.getMessageType() == 6) {
            holder.tvMessage.setText("[小视频]");
        } else if (messageInfo.getMessageType() == 22) {
            holder.tvMessage.setText(mContext.getResources().getString(R.string.link_brackets));
        } else if (messageInfo.getMessageType() == 8) {

            // With a notify classify the preview is "[classify] ", and only the classify 通知 also
            // appends the title: 通知 with title T gives "[通知] T". Without a classify the title
            // always follows "[通知] ", and a null title counts as empty.
            if (messageInfo.getNotifyClassify() != null && !"".equals(messageInfo.getNotifyClassify())) {
                String title = "[" + messageInfo.getNotifyClassify() + "] ";
                if ("[通知] ".equals(title)) {
                    title += (messageInfo.getTitle() != null ? messageInfo.getTitle() : "");
                }
                holder.tvMessage.setText(title);
            } else {
                String title = messageInfo.getTitle() != null ? messageInfo.getTitle() : "";
                holder.tvMessage.setText("[通知] " + title);
            }
        } else if (messageInfo.getMessageType() == 101) {

            holder.tvMessage.setText("已同意");
        } else if (messageInfo.getMessageType() == 102) {
            holder.tvMessage.setText("已驳回");

        } else {
            // Any type not matched above falls back to the media_brackets label.
            holder.tvMessage.setText(mContext.getResources().getString(R.string.media_brackets));
        }
        // Measures the time view with both specs 0, which is size 0 in UNSPECIFIED mode, so it
        // records its natural size.
        holder.tvTime.measure(0, 0);
        return convertView;
    }

    /**
     * Looks for a mention of the logged-in account. For account type 6 it fetches the unread
     * appoint-jid strings for the chat's toJid, splits each on commas, and returns "[有人@我]" plus a
     * tab if any entry equals the "account_username" value, otherwise an empty string. With the
     * account "me", the string "a,b,me" matches. Other account types always get an empty string.
     */
    private String getLeftViewString(MessageInfo chatDialogItem) {
        String appointMemberjids = "";
        String userJid = chatDialogItem.getToJid();
        if (chatDialogItem.getAccountType() == 6) {
            ArrayList<String> appointMemberjidsStr;
            String[] temp;

            appointMemberjidsStr = DBManager.instance(mContext).getMessageInfoDb().queryClusterNotifyMessageNotReadAppointJids(userJid);

            for (int i = 0; i < appointMemberjidsStr.size(); i++) {
                String joinedJids = appointMemberjidsStr.get(i);
                temp = joinedJids.split(",");
                for (int j = 0; j < temp.length; j++) {
                    String jid = temp[j];
                    if (jid.equals(SPUtils.getSPString(mContext, "account_username"))) {
                        appointMemberjids = "[有人@我]\t";
                    }
                }
            }
        }

        return appointMemberjids;
    }

    /**
     * Child views of one item_message row, kept as the row's tag so recycled rows skip
     * findViewById.
     */
    public final class ViewHolder {
        public TextView type;
        public TextView tvName;
        public TextView tvHead;
        public ImageButton ivHead;
        public TextView tvTime;
        public TextView tvMessage;
        public BadgeView badgeView;
        public TextView groupSender;
        public TextView groupAppointMe;
    }
}
