package com.nt.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.nt.bean.ClusterUnread;
import com.nt.bean.MessageInfo;
import com.nt.bean.One2Unread;
import com.nt.utils.L;
import com.nt.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class MessageInfoDb {

    private SQLiteDatabase mSQLiteDatabase;
    public final int normalCount = 20;

    public MessageInfoDb(SQLiteDatabase db) {
        this.mSQLiteDatabase = db;
        createChatMessage();
    }


    private final String tb_MessageInfo = "tb_MessageInfo";

    /*
     * 表字段：列名、类型、长度
     */
    private String param[][] = {
            {"messageType", "INTEGER", "10"},
            {"speakerID", "VARCHAR", "80"},
            {"formId", "VARCHAR", "80"},
            {"targetId", "VARCHAR", "80"},
            {"content", "VARCHAR", "1024"},
            {"channelInterfaceId", "INTEGER", "10"},
            {"id", "VARCHAR", "40"},
            {"isMine", "INTEGER", "1"},
            {"isPrivate", "INTEGER", "1"},
            {"audienceID", "VARCHAR", "80"},
            {"messagePref", "VARCHAR", "10"},
            {"pName", "VARCHAR", "80"},
            {"company", "VARCHAR", "80"},
            {"dept", "VARCHAR", "80"},
            {"deptNo", "VARCHAR", "80"},
            {"empno", "VARCHAR", "80"},
            {"fName", "VARCHAR", "80"},
            {"color", "VARCHAR", "20"},
            {"isShow", "INTEGER", "1"},
            {"nativePath", "VARCHAR", "300"},
            {"backUpPath", "VARCHAR", "300"},
            {"groupName", "VARCHAR", "80"},
            {"groupId", "VARCHAR", "80"},
            {"size", "VARCHAR", "80"},
            {"isSendSuccess", "INTEGER", "1"},
            {"title", "VARCHAR", "100"},
            {"date", "VARCHAR", "80"},
            {"appointJids", "VARCHAR", "100"},
            {"toJid", "VARCHAR", "80"},
            {"toName", "VARCHAR", "300"},
            {"toImageURL", "VARCHAR", "300"},
            {"videoContent", "VARCHAR", "300"},
            {"videoLong", "INTEGER", "10"},
            {"imgContent", "VARCHAR", "300"},
            {"audioLong", "INTEGER", "10"},
            {"audioContent", "VARCHAR", "300"},
            {"notifyUrl", "VARCHAR", "300"},
            {"status", "INTEGER", "1"},
            {"notifyStatus", "INTEGER", "1"},
            {"fromJID", "VARCHAR", "80"},
            {"fromName", "VARCHAR", "300"},
            {"fromImageURL", "VARCHAR", "300"},
            {"smallBitmap", "VARCHAR", "1024"},
            {"notifyClassify", "VARCHAR", "10"},
            {"accountType", "INTEGER", "1"},
            {"role", "INTEGER", "1"},
            {"showType", "INTEGER", "1"},
            {"unreadCounts", "INTEGER", "10"},
            {"fileUrl", "VARCHAR", "300"},
            {"startTime", "VARCHAR", "80"},
            {"endTime", "VARCHAR", "80"}
    };


    public boolean createChatMessage() {
        boolean result = false;
        if (mSQLiteDatabase == null) {
            return result;
        }

        try {
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                String sql = String.format("create table %s (id VARCHAR(40) primary key)", tb_MessageInfo);
                mSQLiteDatabase.execSQL(sql);
            }

            for (int i = 0; i < param.length; i++) {

                String columnName = param[i][0];
                String columnNameType = param[i][1];
                String columnNameLong = param[i][2];
                if (!DbUtils.checkColumnExists(mSQLiteDatabase, tb_MessageInfo, columnName)) {
                    String alterSql = "";
                    if (columnNameType.equals("VARCHAR")) {
                        if (!columnName.equals("appointJids")) {
                            alterSql = String.format("ALTER TABLE '%s' ADD '%s' VARCHAR( %s )", tb_MessageInfo, columnName, columnNameLong);
                        } else {
                            alterSql = String.format("ALTER TABLE '%s' ADD '%s' VARCHAR", tb_MessageInfo, columnName);
                        }
                    } else if (columnNameType.equals("INTEGER")) {
                        if ("showType".equals(columnName)) {
                            alterSql = String.format("ALTER TABLE '%s' ADD '%s' INTEGER default 0", tb_MessageInfo, columnName);
                        } else {
                            alterSql = String.format("ALTER TABLE '%s' ADD '%s' INTEGER( %s )", tb_MessageInfo, columnName, columnNameLong);
                        }
                    }
                    L.e(" columnName : " + columnName);
                    mSQLiteDatabase.execSQL(alterSql);
                }

            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return result;
    }


    public boolean dropTable() {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("DROP TABLE %s", tb_MessageInfo);
                    mSQLiteDatabase.execSQL(sql);
                    return true;
                }
            }

        } catch (Exception e) {
        }
        return false;
    }


    /**
     * 插入notify数据
     */
    public boolean insertListNotifyMessage(List<MessageInfo> messageInfos) {
        boolean result = false;
        boolean inTransaction = false;
        try {
            if (messageInfos.size() == 0) {
                return result;
            }
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }
                mSQLiteDatabase.beginTransaction();
                inTransaction = true;
                for (int i = 0; i < messageInfos.size(); i++) {
                    MessageInfo messageInfo = messageInfos.get(i);
                    deleteOneNotifyMessage(messageInfo);
                    ContentValues contentValues = initInsertSQL(messageInfo);
                    mSQLiteDatabase.insert(tb_MessageInfo, null, contentValues);
                }

                mSQLiteDatabase.setTransactionSuccessful();
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (inTransaction) {
                mSQLiteDatabase.endTransaction();
            }
        }
        return result;
    }

    /**
     * 插入notify数据
     */
    public boolean insertOneNotifyMessage(MessageInfo messageInfo) {
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return false;
                }
                ContentValues contentValues = initInsertSQL(messageInfo);
                deleteOneNotifyMessage(messageInfo);
                long l = mSQLiteDatabase.insert(tb_MessageInfo, null, contentValues);
                L.e("插入数据完成 ：" + l);
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 统一insert SQL
     */
    private ContentValues initInsertSQL(MessageInfo messageInfo) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("audienceID", messageInfo.getAudienceID());
        contentValues.put("speakerID", messageInfo.getSpeakerID());
        contentValues.put("formId", messageInfo.getFormId());
        contentValues.put("targetId", messageInfo.getTargetId());
        contentValues.put("content", messageInfo.getContent());
        contentValues.put("channelInterfaceId", messageInfo.getChannelInterfaceId());
        contentValues.put("id", messageInfo.getId());
        contentValues.put("isMine", messageInfo.getIsMine());
        contentValues.put("isPrivate", messageInfo.getIsPrivate());
        contentValues.put("messageType", messageInfo.getMessageType());
        contentValues.put("messagePref", messageInfo.getMessagePref());
        contentValues.put("pName", messageInfo.getpName());
        contentValues.put("company", messageInfo.getCompany());
        contentValues.put("dept", messageInfo.getDept());
        contentValues.put("deptNo", messageInfo.getDeptNo());
        contentValues.put("empno", messageInfo.getEmpno());
        contentValues.put("fName", messageInfo.getfName());
        contentValues.put("color", messageInfo.getColor());
        contentValues.put("isShow", messageInfo.getIsShow());
        contentValues.put("nativePath", messageInfo.getNativePath());
        contentValues.put("backUpPath", messageInfo.getBackUpPath());
        contentValues.put("groupName", String.valueOf(messageInfo.getGroupName()));
        contentValues.put("groupId", messageInfo.getGroupId());
        contentValues.put("size", messageInfo.getSize());
        contentValues.put("isSendSuccess", messageInfo.getIsSendSuccess());
        contentValues.put("title", messageInfo.getTitle());
        contentValues.put("date", String.valueOf(messageInfo.getTimestamp()));
        contentValues.put("appointJids", messageInfo.getAppointJids());
        contentValues.put("toJid", messageInfo.getToJid());
        contentValues.put("toName", messageInfo.getToName());
        contentValues.put("toImageURL", messageInfo.getToImageURL());
        contentValues.put("videoContent", messageInfo.getVideoContent());
        contentValues.put("videoLong", messageInfo.getVideoLong());
        contentValues.put("imgContent", messageInfo.getImgContent());
        contentValues.put("audioLong", messageInfo.getAudioLong());
        contentValues.put("audioContent", messageInfo.getAudioContent());
        contentValues.put("notifyUrl", messageInfo.getNotifyUrl());
        contentValues.put("notifyStatus", messageInfo.getNotifyStatus());
        contentValues.put("fromJID", messageInfo.getFromJID());
        contentValues.put("fromName", messageInfo.getFromName());
        contentValues.put("fromImageURL", messageInfo.getFromImageURL());
        contentValues.put("smallBitmap", messageInfo.getSmallBitmap());
        contentValues.put("notifyClassify", messageInfo.getNotifyClassify());
        contentValues.put("accountType", messageInfo.getAccountType());
        contentValues.put("role", messageInfo.getRole());
        contentValues.put("showType", messageInfo.getShowType());
        contentValues.put("status", messageInfo.getStatus());
        contentValues.put("unreadCounts", messageInfo.getUnreadCounts());
        contentValues.put("fileUrl", messageInfo.getFileUrl());
        contentValues.put("startTime", messageInfo.getStartTime());
        contentValues.put("endTime", messageInfo.getEndTime());
        return contentValues;

    }

    /**
     * 更新数据
     */
    public boolean updateOneNotifyMessage(MessageInfo messageInfo) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("status", messageInfo.getStatus());
                    contentValues.put("date", String.valueOf(messageInfo.getTimestamp()));
                    contentValues.put("notifyUrl", messageInfo.getNotifyUrl());
                    contentValues.put("notifyStatus", messageInfo.getNotifyStatus());

                    mSQLiteDatabase.update(tb_MessageInfo, contentValues, "id=?", new String[]{messageInfo.getId()});
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 更新消息发送状态
     */
    public boolean updateOneMessageStatus(String id, int status) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("status", status);
                    mSQLiteDatabase.update(tb_MessageInfo, contentValues, "id=?", new String[]{id});
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新图片的path
     */
    public boolean setMessageImagePath(String imgContent, String id) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("imgContent", imgContent);
                    mSQLiteDatabase.update(tb_MessageInfo, contentValues, "id=?", new String[]{id});
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 初始化messageInfo
     */
    private void initMessage(MessageInfo messageInfo, Cursor cursor) {

        String audienceID = cursor.getString(cursor.getColumnIndex("audienceID"));
        String speakerID = cursor.getString(cursor.getColumnIndex("speakerID"));
        String formId = cursor.getString(cursor.getColumnIndex("formId"));
        String targetId = cursor.getString(cursor.getColumnIndex("targetId"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        int channelInterfaceId = cursor.getInt(cursor.getColumnIndex("channelInterfaceId"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        int isMine = cursor.getInt(cursor.getColumnIndex("isMine"));
        int isPrivate = cursor.getInt(cursor.getColumnIndex("isPrivate"));
        int messageType = cursor.getInt(cursor.getColumnIndex("messageType"));
        String messagePref = cursor.getString(cursor.getColumnIndex("messagePref"));
        String pName = cursor.getString(cursor.getColumnIndex("pName"));
        String company = cursor.getString(cursor.getColumnIndex("company"));
        String dept = cursor.getString(cursor.getColumnIndex("dept"));
        String deptNo = cursor.getString(cursor.getColumnIndex("deptNo"));
        String empno = cursor.getString(cursor.getColumnIndex("empno"));
        String fName = cursor.getString(cursor.getColumnIndex("fName"));
        String color = cursor.getString(cursor.getColumnIndex("color"));
        int isShow = cursor.getInt(cursor.getColumnIndex("isShow"));
        String nativePath = cursor.getString(cursor.getColumnIndex("nativePath"));
        String backUpPath = cursor.getString(cursor.getColumnIndex("backUpPath"));
        String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
        String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
        String size = cursor.getString(cursor.getColumnIndex("size"));
        int isSendSuccess = cursor.getInt(cursor.getColumnIndex("isSendSuccess"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String date = cursor.getString(cursor.getColumnIndex("date"));// 时间戳
        String appointJids = cursor.getString(cursor.getColumnIndex("appointJids"));
        String toJid = cursor.getString(cursor.getColumnIndex("toJid"));
        String toName = cursor.getString(cursor.getColumnIndex("toName"));
        String toImageURL = cursor.getString(cursor.getColumnIndex("toImageURL"));
        String videoContent = cursor.getString(cursor.getColumnIndex("videoContent"));
        int videoLong = cursor.getInt(cursor.getColumnIndex("videoLong"));
        String imgContent = cursor.getString(cursor.getColumnIndex("imgContent"));
        int audioLong = cursor.getInt(cursor.getColumnIndex("audioLong"));
        String audioContent = cursor.getString(cursor.getColumnIndex("audioContent"));
        String notifyUrl = cursor.getString(cursor.getColumnIndex("notifyUrl"));
        int notifyStatus = cursor.getInt(cursor.getColumnIndex("notifyStatus"));
        String fromJID = cursor.getString(cursor.getColumnIndex("fromJID"));
        String fromName = cursor.getString(cursor.getColumnIndex("fromName"));
        String fromImageURL = cursor.getString(cursor.getColumnIndex("fromImageURL"));
        String smallBitmap = cursor.getString(cursor.getColumnIndex("smallBitmap"));
        String notifyClassify = cursor.getString(cursor.getColumnIndex("notifyClassify"));
        int accountType = cursor.getInt(cursor.getColumnIndex("accountType"));
        int role = cursor.getInt(cursor.getColumnIndex("role"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        int showType = cursor.getInt(cursor.getColumnIndex("showType"));
        int unreadCounts = cursor.getInt(cursor.getColumnIndex("unreadCounts"));
        String fileUrl = cursor.getString(cursor.getColumnIndex("fileUrl"));
        String startTime = cursor.getString(cursor.getColumnIndex("startTime"));
        String endTime = cursor.getString(cursor.getColumnIndex("endTime"));

        messageInfo.setAudienceID(audienceID);
        messageInfo.setSpeakerID(speakerID);
        messageInfo.setFormId(formId);
        messageInfo.setTargetId(targetId);
        messageInfo.setContent(content);
        messageInfo.setChannelInterfaceId(channelInterfaceId);
        messageInfo.setId(id);
        messageInfo.setIsMine(isMine);
        messageInfo.setIsPrivate(isPrivate);
        messageInfo.setMessageType(messageType);
        messageInfo.setMessagePref(messagePref);
        messageInfo.setpName(pName);
        messageInfo.setCompany(company);
        messageInfo.setDept(dept);
        messageInfo.setDeptNo(deptNo);
        messageInfo.setEmpno(empno);
        messageInfo.setfName(fName);
        messageInfo.setColor(color);
        messageInfo.setIsShow(isShow);
        messageInfo.setNativePath(nativePath);
        messageInfo.setBackUpPath(backUpPath);
        messageInfo.setGroupName(groupName);
        messageInfo.setGroupId(groupId);
        messageInfo.setSize(size);
        messageInfo.setIsSendSuccess(isSendSuccess);
        messageInfo.setTitle(title);
        messageInfo.setTimestamp(Long.parseLong(date));
        messageInfo.setAppointJids(appointJids);
        messageInfo.setToJid(toJid);
        messageInfo.setToName(toName);
        messageInfo.setToImageURL(toImageURL);
        messageInfo.setVideoContent(videoContent);
        messageInfo.setVideoLong(videoLong);
        messageInfo.setImgContent(imgContent);
        messageInfo.setAudioLong(audioLong);
        messageInfo.setAudioContent(audioContent);
        messageInfo.setNotifyUrl(notifyUrl);
        messageInfo.setNotifyStatus(notifyStatus);
        messageInfo.setFromJID(fromJID);
        messageInfo.setFromName(fromName);
        messageInfo.setFromImageURL(fromImageURL);
        messageInfo.setSmallBitmap(smallBitmap);
        messageInfo.setNotifyClassify(notifyClassify);
        messageInfo.setAccountType(accountType);
        messageInfo.setRole(role);
        messageInfo.setStatus(status);
        messageInfo.setShowType(showType);
        messageInfo.setUnreadCounts(unreadCounts);
        messageInfo.setFileUrl(fileUrl);
        messageInfo.setStartTime(Long.parseLong(startTime));
        messageInfo.setEndTime(Long.parseLong(endTime));

    }

    /**
     * 查询数据 分页查询 根据toJid 分页查询
     */
    public boolean queryChatMessageListByOtherJid(List<MessageInfo> messageInfos, String toJId, int page, int count) {
        boolean result = false;
        Cursor cursor = null;
        Cursor cursorId = null;
        try {
            int limit = page;
            int offset = count;
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                cursor = mSQLiteDatabase.query(tb_MessageInfo, null, "toJid=? ", new String[]{toJId}, null, null, "date desc", limit + "," + offset);
                cursorId = mSQLiteDatabase.query(tb_MessageInfo, new String[]{"id"}, "toJid=? ", new String[]{toJId}, null, null, "date desc", limit + "," + offset);
                while (cursor.moveToNext() && cursorId.moveToNext()) {
                    MessageInfo messageInfo = new MessageInfo();
                    dealSmallBitmapTooLong(cursor, cursorId, messageInfo);
                    messageInfos.add(messageInfo);

                }

                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (cursorId != null && !cursorId.isClosed()) {
                cursorId.close();
            }
        }
        return result;
    }

    /**
     * 查询数据 分页查询效果
     */
    public boolean queryChatMessageListByOtherJid(List<MessageInfo> messageInfos, String toJId, int page) {
        return queryChatMessageListByOtherJid(messageInfos, toJId, page, normalCount);
    }


    /**
     * 按照messageType 去获取数据 一次性获取
     */
    public boolean queryChatMessageListByMessageType(List<MessageInfo> messageInfos, int messageType) {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select *from %s where messageType=%d order by date desc", tb_MessageInfo, messageType);
                cursor = mSQLiteDatabase.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    MessageInfo messageInfo = new MessageInfo();
                    initMessage(messageInfo, cursor);
                    messageInfos.add(messageInfo);

                }
                cursor.close();

                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询最新的一条数据
     */
    public MessageInfo queryLastestOneMsg(int messageType, int status, int showType) {

        MessageInfo messageInfo = null;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return messageInfo;
                }

                String sql = String.format("select * from %s where messageType=%d and status=%d and showType=%d order by date desc limit 1 offset 0 ", tb_MessageInfo, messageType, status, showType);
                cursor = mSQLiteDatabase.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    messageInfo = new MessageInfo();
                    initMessage(messageInfo, cursor);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            messageInfo = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageInfo;
    }

    /**
     * 查询未读数据的个数
     */
    public int queryNotifyMessageNotReadCount(String toJId) {
        int count = 0;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return count;
                }
                String sql;
                String[] args = null;
                if (!TextUtils.isEmpty(toJId)) {
                    sql = String.format("select count(*) from %s where toJid=? and showType<>1 and status=0 ", tb_MessageInfo);
                    args = new String[]{toJId};
                } else {
                    sql = String.format("select count(*) from %s where  showType<>1 and status=0 ", tb_MessageInfo);
                }
                cursor = mSQLiteDatabase.rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                cursor.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }


    /**
     * 查询 所有消息总是显示该人消息的最早一条
     */
    public MessageInfo queryFirstNotReadMessage(String jid) {
        MessageInfo messageInfo = null;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return messageInfo;
                }
                String sql;

                sql = String.format("select * from %s where toJid=? and showType<>1 and status=0 order by date limit 1 offset 0", tb_MessageInfo);

                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{jid});
                while (cursor.moveToNext()) {
                    messageInfo = new MessageInfo();
                    initMessage(messageInfo, cursor);
                }
                cursor.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageInfo;
    }


    /**
     * 查询某个群的 appointjids 未读列表
     */
    public ArrayList<String> queryClusterNotifyMessageNotReadAppointJids(String toJid) {
        ArrayList<String> messageInfo = new ArrayList<String>();
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return messageInfo;
                }
                String sql;
                sql = String.format("select appointJids from %s where toJid=? and showType<>1 and status=0 ", tb_MessageInfo);
                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{toJid});
                while (cursor.moveToNext()) {
                    messageInfo.add(cursor.getString(0));
                }
                cursor.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageInfo;
    }

    /**
     * 查询符合某人某组的最新或者最老一条信息
     *
     * @param role 0最早一条 其他最新一条
     */
    public MessageInfo queryLatestOrFirstHasAppointjidsMessage(String toJid, String appointJid, int role) {
        MessageInfo messageInfo = null;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return messageInfo;
                }
                String sql;
                if (role == 0)
                    sql = String.format("select * from %s where toJid=? and showType<>1 and status=0 and (appointJids=? or appointJids like ? or appointJids like ? or appointJids like ?) order by date limit 1 offset 0", tb_MessageInfo);
                else
                    sql = String.format("select * from %s where toJid=? and showType<>1 and status=0 and (appointJids=? or appointJids like ? or appointJids like ? or appointJids like ?) order by date desc limit 1 offset 0", tb_MessageInfo);
                String[] args = new String[]{toJid, appointJid, "%," + appointJid, "%," + appointJid + ",%", appointJid + ",%"};
                cursor = mSQLiteDatabase.rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    messageInfo = new MessageInfo();
                    initMessage(messageInfo, cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageInfo;
    }


    /**
     * 查询符合某人某组的 并且在time时间之后的所有未读消息
     *
     * @param time 为0时不限时间
     */
    public ArrayList<MessageInfo> queryNotReadAppointjidsMessages(String toJid, String appointJid, long time) {
        ArrayList<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return messageInfos;
                }
                String sql;
                if (time == 0)
                    sql = String.format("select * from %s where toJid=? and showType<>1 and notifyStatus=0 and (appointJids=? or appointJids like ? or appointJids like ? or appointJids like ?) order by date", tb_MessageInfo);
                else
                    sql = String.format("select * from %s where toJid=? and showType<>1 and notifyStatus=0 and date >" + time + " and (appointJids=? or appointJids like ? or appointJids like ? or appointJids like ?) order by date", tb_MessageInfo);
                String[] args = new String[]{toJid, appointJid, "%," + appointJid, "%," + appointJid + ",%", appointJid + ",%"};
                cursor = mSQLiteDatabase.rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    MessageInfo messageInfo = new MessageInfo();
                    initMessage(messageInfo, cursor);
                    messageInfos.add(messageInfo);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageInfos;
    }


    /**
     * 滑到指定时间， 刷新指定时间段内的消息
     */
    public boolean queryChatMessageList2CertainTimeMessage(List<MessageInfo> messageInfos, String toJid, long start_time, long end_time) {
        boolean result = false;
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select * from %s where toJid=? and date between " + start_time + " and " + end_time + " order by date desc", tb_MessageInfo);
                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{toJid});

                String sql2 = String.format("select id from %s where toJid=? and date between " + start_time + " and " + end_time + " order by date desc", tb_MessageInfo);

                cursor2 = mSQLiteDatabase.rawQuery(sql2, new String[]{toJid});

                while (cursor.moveToNext() && cursor2.moveToNext()) {
                    MessageInfo messageInfo = new MessageInfo();
                    dealSmallBitmapTooLong(cursor, cursor2, messageInfo);
                    if (!Tools.isMessageInList(messageInfos, messageInfo)) {
                        messageInfos.add(messageInfo);
                    }
                }

                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (cursor2 != null && !cursor2.isClosed()) {
                cursor2.close();
            }
        }
        return result;
    }


    /**
     * 删除某一条数据
     */
    public boolean deleteOneNotifyMessage(MessageInfo messageInfo) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("delete from %s where id=?", tb_MessageInfo);
                    mSQLiteDatabase.execSQL(sql, new Object[]{messageInfo.getId()});
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据toJid删除所有数据
     */
    public boolean deleteNotifyMessage(String toJid) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("delete from %s where toJid=?", tb_MessageInfo);
                    mSQLiteDatabase.execSQL(sql, new Object[]{toJid});
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除所有数据
     */
    public boolean deleteAllMessage() {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("delete from %s", tb_MessageInfo);
                    mSQLiteDatabase.execSQL(sql);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteNotifyMessageByMessageType(String senderJid, int messageType) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("delete from %s  where senderJID=? and messageType=%d", tb_MessageInfo, messageType);
                    mSQLiteDatabase.execSQL(sql, new Object[]{senderJid});
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 根据toJid更改展示状态和消息状态
     */
    public boolean updateShowTypebyJid(String toJid, int showType, int status) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("update %s set showType=%d,status=%d where toJid=? ", tb_MessageInfo, showType, status);
                    mSQLiteDatabase.execSQL(sql, new Object[]{toJid});
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 更改所有消息的展示状态和消息状态
     */
    public boolean updateShowType(int showType, int status) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("update %s set showType=%d,status=%d", tb_MessageInfo, showType, status);
                    mSQLiteDatabase.execSQL(sql);
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 根据ID更新状态，只更新messageId对应的一条
     */
    public boolean updateNotifyStatusByIds(List<String> ids, int notifyStatus, String messageId) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("update %s set notifyStatus=%d where id=?", tb_MessageInfo, notifyStatus);
                    mSQLiteDatabase.execSQL(sql, new Object[]{messageId});
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 根据ID更新状态
     */
    public boolean updateNotifyStatusByIds(List<One2Unread> one2Unreads) {
        boolean result = false;
        boolean inTransaction = false;
        try {
            if (one2Unreads.size() == 0) {
                return result;
            }
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }
                mSQLiteDatabase.beginTransaction();
                inTransaction = true;
                for (int i = 0; i < one2Unreads.size(); i++) {
                    One2Unread one2Unread = one2Unreads.get(i);
                    updateNotifyStatusById(one2Unread.getNotifyStatus(), one2Unread.getMessageId());
                }

                mSQLiteDatabase.setTransactionSuccessful();
                result = true;
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        } finally {
            if (inTransaction) {
                mSQLiteDatabase.endTransaction();
            }
        }
        return result;
    }

    /**
     * 根据ID更新状态
     */
    public boolean updateNotifyStatusById(int notifyStatus, String messageId) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("update %s set notifyStatus=%d where id=?", tb_MessageInfo, notifyStatus);
                    mSQLiteDatabase.execSQL(sql, new Object[]{messageId});
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 根据ID更新未读数，每项为 {messageId, unreadCounts}
     */
    public boolean updateUnreadCountsByIds(List<String[]> ids) {
        boolean result = false;
        boolean inTransaction = false;
        try {
            if (ids.size() == 0) {
                return result;
            }
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }
                mSQLiteDatabase.beginTransaction();
                inTransaction = true;
                for (int i = 0; i < ids.size(); i++) {
                    String[] ss = ids.get(i);

                    updateUnreadCountsById(Integer.parseInt(ss[1]), 1, ss[0]);
                }

                mSQLiteDatabase.setTransactionSuccessful();
                result = true;
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        } finally {
            if (inTransaction) {
                mSQLiteDatabase.endTransaction();
            }
        }
        return result;
    }

    public boolean updateClusterUnreadIds(List<ClusterUnread> clusterUnreads) {
        boolean result = false;
        boolean inTransaction = false;
        try {
            if (clusterUnreads.size() == 0) {
                return result;
            }
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }
                mSQLiteDatabase.beginTransaction();
                inTransaction = true;
                for (int i = 0; i < clusterUnreads.size(); i++) {
                    ClusterUnread clusterUnread = clusterUnreads.get(i);

                    updateUnreadCountsById(clusterUnread.getUnreadCounts(), 1, clusterUnread.getMessageId());
                }

                mSQLiteDatabase.setTransactionSuccessful();
                result = true;
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        } finally {
            if (inTransaction) {
                mSQLiteDatabase.endTransaction();
            }
        }
        return result;
    }

    /**
     * 根据ID更新未读数和状态
     */
    public boolean updateUnreadCountsById(int unreadCounts, int notifyStatus, String messageId) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("update %s set unreadCounts=%d ,notifyStatus=%d where id=?", tb_MessageInfo, unreadCounts, notifyStatus);
                    mSQLiteDatabase.execSQL(sql, new Object[]{messageId});
                    return true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 根据toJid更新未读消息的状态
     */
    public boolean updateMessageStatusByGroupJid(int status, String toJid) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("update %s set status=%d where toJid=? and status=0", tb_MessageInfo, status);
                    mSQLiteDatabase.execSQL(sql, new Object[]{toJid});
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }


    /**
     * 更改时间之前的消息状态
     */
    public boolean setStatusAndShowType(int status, int showType, String date, String messageTypes) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    // messageTypes 作为SQL条件片段直接拼接
                    String sql = String.format("update %s set status=%d,showType=%d where date<=? and (messageType=%s)", tb_MessageInfo, status, showType, messageTypes);
                    mSQLiteDatabase.execSQL(sql, new Object[]{date});
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }

    /**
     * 查询最近联系人信息
     */
    public boolean queryMessageRecentlyMessageList(List<MessageInfo> messageInfos) {
        boolean result = false;
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select *, max(date) from %s where showType <>1 group by toJid order by date desc", tb_MessageInfo);
                String sql2 = String.format("select id, max(date) from %s where showType <>1 group by toJid order by date desc", tb_MessageInfo);
                cursor = mSQLiteDatabase.rawQuery(sql, null);
                cursor2 = mSQLiteDatabase.rawQuery(sql2, null);
                while (cursor.moveToNext() && cursor2.moveToNext()) {
                    MessageInfo messageInfo = new MessageInfo();
                    dealSmallBitmapTooLong(cursor, cursor2, messageInfo);
                    messageInfos.add(messageInfo);

                }
                cursor.close();
                cursor2.close();
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询个人未读列表
     */
    public boolean queryUnreadMessageIds(List<String> messageIds, String toJid) {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select id from %s where toJid = ? and role=1 and status=0 and date>1559636813941", tb_MessageInfo);

                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{toJid});

                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    messageIds.add(id);
                }


                cursor.close();
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 个人接受未读列表 根据fromJid
     */
    public boolean queryMessageIds(List<String> messageIds, String fromJid) {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select id from %s where fromJID = ? and accountType=%d and notifyStatus=0 and date>1559636813941", tb_MessageInfo, 2);

                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{fromJid});

                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    messageIds.add(id);
                }


                cursor.close();
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 个人接受未读列表 根据toJid fromJid
     */
    public boolean queryMessageIds(List<String> messageIds, String toJid, String fromJid) {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select id from %s where fromJID = ? and toJid = ? and accountType=%d and notifyStatus=0 and date>1559636813941", tb_MessageInfo, 2);

                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{fromJid, toJid});

                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    messageIds.add(id);
                }


                cursor.close();
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 群未读列表
     */
    public boolean queryClusterMessageIds(List<String> messageIds, String fromJid) {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select id from %s where fromJID = ? and accountType =%d and unreadCounts <>0 and date>1559636813941 ", tb_MessageInfo, 6);

                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{fromJid});

                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    messageIds.add(id);
                }


                cursor.close();
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 群未读列表 根据toJid fromJid
     */
    public boolean queryClusterMessageIds(List<String> messageIds, String toJid, String fromJid) {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (mSQLiteDatabase != null) {
                if (!DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    return result;
                }

                String sql = String.format("select id from %s where fromJID = ? and toJid = ? and accountType=%d and unreadCounts <>0 and date>1559636813941 ", tb_MessageInfo, 6);

                cursor = mSQLiteDatabase.rawQuery(sql, new String[]{fromJid, toJid});

                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    messageIds.add(id);
                }


                cursor.close();
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * smallBitmap 过长时读取整行会失败，此时清空 smallBitmap 后按id重新查询
     *
     * @param cursor  整行数据的cursor
     * @param cursor2 只含id的cursor
     */
    public void dealSmallBitmapTooLong(Cursor cursor, Cursor cursor2, MessageInfo messageInfo) {
        try {
            initMessage(messageInfo, cursor);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage().contains("Couldn't read row 0, col 0 from CursorWindow")) {
                String id = cursor2.getString(cursor2.getColumnIndex("id"));
                setSmallBitmapNull(id);
                queryOneMessageByid(messageInfo, id);
            }
        }
    }

    /**
     * 根据toJid
     */
    public MessageInfo getTopMessage(String toJid) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("select *from %s where toJid=? and role=1 order by date desc limit 1 offset 0", tb_MessageInfo);
                    boolean result = false;
                    Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[]{toJid});

                    String sql2 = String.format("select id from %s where toJid=? and role=1 order by date desc limit 1 offset 0", tb_MessageInfo);
                    Cursor cursor2 = mSQLiteDatabase.rawQuery(sql2, new String[]{toJid});
                    MessageInfo messageInfo = new MessageInfo();
                    while (cursor.moveToNext() && cursor2.moveToNext()) {
                        dealSmallBitmapTooLong(cursor, cursor2, messageInfo);
                        result = true;
                    }
                    cursor.close();
                    cursor2.close();
                    if (result) {
                        return messageInfo;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 根据toJid 查询date(type)之前最近的一条
     */
    public MessageInfo getRecentTopMessage(String toJid, String type) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("select *from %s where toJid=? and date<? order by date desc limit 1 offset 0", tb_MessageInfo);


                    String sql2 = String.format("select id from %s where toJid=? and date<? order by date desc limit 1 offset 0", tb_MessageInfo);

                    boolean result = false;
                    Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[]{toJid, type});

                    Cursor cursor2 = mSQLiteDatabase.rawQuery(sql2, new String[]{toJid, type});
                    MessageInfo messageInfo = new MessageInfo();
                    while (cursor.moveToNext() && cursor2.moveToNext()) {
                        dealSmallBitmapTooLong(cursor, cursor2, messageInfo);
                        result = true;
                    }
                    cursor.close();
                    cursor2.close();
                    if (result) {
                        return messageInfo;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean setSmallBitmapNull(String id) {
        boolean result = false;
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("update %s set smallBitmap='' where id=?", tb_MessageInfo);
                    mSQLiteDatabase.execSQL(sql, new Object[]{id});
                    result = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public MessageInfo queryOneMessageByid(MessageInfo messageInfo, String messageId) {
        try {
            if (mSQLiteDatabase != null) {
                if (DbUtils.tableIsExist(mSQLiteDatabase, tb_MessageInfo)) {
                    String sql = String.format("select *from %s where id=?", tb_MessageInfo);
                    Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[]{messageId});

                    if (cursor.moveToNext()) {
                        initMessage(messageInfo, cursor);
                    }
                    cursor.close();

                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageInfo;

    }

}
