/*
 * Sends one outgoing chat message on a background thread and reports progress on the EventBus. The
 * constructor reads the account name, head URL and id from shared preferences. For a new message,
 * executeThread fills in the sender fields and stores the message. It then uploads any local
 * images, audio and attached file, and finally posts the message as a nested JSON envelope built
 * by getJsonContent. uploadFile and uploadAudio send to the same upload URL and, when type is 2,
 * record the upload through saveClusterFiles. The thread changes the MessageInfo it was given, so
 * the caller's object ends up holding the remote URLs and the final status.
 */
package com.nt.thread;

import android.content.Context;
import android.text.TextUtils;

import com.nt.bean.ClusterInfo;
import com.nt.bean.ContactsInfo;
import com.nt.bean.MessageInfo;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;
import com.nt.event.IMsgEvent;
import com.nt.event.MessageEvent;
import com.nt.http.OkHttpUtils;
import com.nt.utils.FileSizeUtil;
import com.nt.utils.JsonUtils;
import com.nt.utils.L;
import com.nt.utils.SPUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 发送消息
 */

public class SyncMessageThread {
    /**
     * Shared by the worker thread and the upload helpers; it is filled in and rewritten in place
     * as each stage finishes.
     */
    private MessageInfo message;
    private Context mContext;
    private String ownName;
    private String ownHeadUrl;
    /**
     * Read from the "account_username" key; an empty value stops executeThread before anything is
     * changed or sent.
     */
    private String ownJid;
    private int type = 0;//0:message 其他:clusterMessage

    /**
     * Reads the preferences once, on the calling thread, so a change to the account after
     * construction does not reach this send.
     */
    public SyncMessageThread(Context context, MessageInfo message, int type) {
        this.mContext = context;
        this.message = message;
        ownName = SPUtils.getSPString(context, "account_name");
        ownHeadUrl = SPUtils.getSPString(context, "account_head_url");
        ownJid = SPUtils.getSPString(context, "account_username");

        this.type = type;
    }

    /**
     * Starts a new thread for each call, so each call runs the whole send again on the same
     * message.
     */
    public void executeThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // With no stored account id, IMsgEvent(1) is posted and the message is neither
                // stored nor sent.
                if (TextUtils.isEmpty(ownJid)) {
                    EventBus.getDefault().post(new IMsgEvent(1));
                    return;
                }

                // An empty id marks a message never sent before. A resend keeps its id, timestamp
                // and sender fields, skips the insert and starts again at the upload stage.
                if (message.getId().length() == 0) {
                    long timestamp = System.currentTimeMillis();//本机时间

                    // A random UUID with its dashes removed gives a 32-character hex id, which
                    // becomes both the id and MessageId in the payload.
                    message.setId(UUID.randomUUID().toString().replace("-", ""));
                    message.setRole(0);
                    message.setTimestamp(timestamp);
                    message.setFromJID(ownJid);
                    message.setFromName(ownName);
                    message.setFromImageURL(ownHeadUrl);
                    message.setSpeakerID(ownJid);

                    if (type == 0) {//0:message 1:clusterMessage
                        // The peer's avatar comes from the contacts table first. Failing that, it
                        // is copied from the top stored message with the same peer, and if neither
                        // exists it is left as it was.
                        ContactsInfo contactsInfo = DBManager.instance(mContext).getContactsInfoDb().findByJid(message.getToJid());
                        if(contactsInfo != null){
                            message.setToImageURL(contactsInfo.getHeadUrl());
                        }else{
                            MessageInfo item = DBManager.instance(mContext).getMessageInfoDb().getTopMessage(message.getToJid());
                            if(item != null) message.setToImageURL(item.getToImageURL());
                        }
                    } else {
                        ClusterInfo clusterInfo = DBManager.instance(mContext).getClusterInfoDb().queryByGroupId(message.getToJid());
                        if(clusterInfo != null) {

                            message.setToImageURL(clusterInfo.getHeadPhoto());
                        }else{
                            MessageInfo item = DBManager.instance(mContext).getMessageInfoDb().getTopMessage(message.getToJid());
                            if(item != null) message.setToImageURL(item.getToImageURL());
                        }
                    }

                    //检查语音文件是否存在，不存在则不发送
                    if(message.getMessageType() == 3 && !message.getAudioContent().startsWith("http") && new File(message.getAudioContent()).length() == 0){
                        // Returns before the insert and before any event, so a voice message whose
                        // local file is missing or empty is neither stored nor shown as sending.
                        return ;
                    }

                    if (type == 0) { //app message
                        // The account type is set only for type 0 and type 2; any other type keeps
                        // whatever value the message already had.
                        message.setAccountType(2);
                    } else if(type == 2){
                        message.setAccountType(6);
                        ClusterInfo clusterInfo = DBManager.instance(mContext).getClusterInfoDb().queryByGroupId(message.getToJid());
                        if (clusterInfo != null) {
                            // Counts every group member except the sender, with a floor of 1. For
                            // example, 5 members give 4, and a group of one gives 1. An unknown
                            // group gives 0.
                            int size = clusterInfo.getMemberSize() - 1;
                            message.setUnreadCounts((size >= 1)? size : 1);
                        } else {
                            message.setUnreadCounts(0);
                        }
                    }

                    // Status 3 is the value posted with on_send_start; status 2 is set on every
                    // failure path below.
                    message.setStatus(3);

                    // Message types 200 to 203 are never inserted here and get no on_send_start
                    // event, but they still go through upload, updateOneNotifyMessage and the
                    // final send post.
                    if (message.getMessageType() != 200 && message.getMessageType() != 201 && message.getMessageType() != 202 && message.getMessageType() != 203) {

                        DBManager.instance(mContext).getMessageInfoDb().insertOneNotifyMessage(message);


                    }

                }

                // Set again outside the new-message block so that a resent message, which may hold
                // status 2 from an earlier failure, is shown as sending again.
                message.setStatus(3);
                if (message.getMessageType() != 200 && message.getMessageType() != 201 && message.getMessageType() != 202 && message.getMessageType() != 203){
                    EventBus.getDefault().post(new IChatEvent(message, IChatEvent.MsgType.on_send_start));
                }
                String imgPath = "";
                String audioPath = "";
                String audioLong = "";

                String[] imgArray = message.getImgContent().split(";");
                try {
                    for(int i = 0; i < imgArray.length; i++){
                        String path = "";
                        // Entries that already start with "http" were uploaded on an earlier
                        // attempt, so a resend does not upload them again.
                        if (imgArray[i].startsWith("http")) {
                            path = imgArray[i];
                        } else {
                            path = uploadFile(imgArray[i]);
                        }
                        // A null from uploadFile, meaning the server's status check failed or the
                        // response was not JSON, leaves that entry out of the list and the send
                        // goes on.
                        if(path != null){
                            if(imgPath.length() > 0){
                                imgPath += ";" + path;
                            }else{
                                imgPath += path;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException on any one image drops the whole image list and fails the
                    // message, including images already uploaded in this loop.
                    imgPath = null;
                }

                if (imgPath == null) {
                    message.setStatus(2);
                    EventBus.getDefault().post(new IChatEvent(message, IChatEvent.MsgType.on_send_fail));
                    DBManager.instance(mContext).getMessageInfoDb().updateOneNotifyMessage(message);
                    return;
                }
                // Storing the remote list lets a later resend reuse these URLs through the "http"
                // check above.
                message.setImgContent(imgPath);

                // Captured as text because the payload stores audioLong as a string.
                audioLong = String.valueOf(message.getAudioLong());

                try {
                    if (message.getAudioContent().startsWith("http")) {
                        audioPath = message.getAudioContent();
                    } else {
                        audioPath = uploadAudio(message.getAudioContent());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    audioPath = null;
                }

                if (audioPath == null) {
                    message.setStatus(2);
                    EventBus.getDefault().post(new IChatEvent(message, IChatEvent.MsgType.on_send_fail));
                    DBManager.instance(mContext).getMessageInfoDb().updateOneNotifyMessage(message);
                    return;
                }
                message.setAudioContent(audioPath);

                // These message types carry an attached file in fileUrl. The notify status is
                // reset to 0 before the upload, and a local path is replaced by the uploaded URL.
                if (message.getMessageType() == 8 || message.getMessageType() == 22 || message.getMessageType() == 21 || message.getMessageType() == 20) {
                    String path = "";
                    message.setNotifyStatus(0);

                    try {
                        path = message.getFileUrl().startsWith("http") ? message.getFileUrl() : uploadFile(message.getFileUrl());
                    } catch (IOException e) {
                        e.printStackTrace();
                        path = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        path = null;
                    }

                    // A null path means the server rejected the upload or the upload threw, and
                    // the message fails.
                    if (path == null) {
                        message.setStatus(2);
                        EventBus.getDefault().post(new IChatEvent(message, IChatEvent.MsgType.on_send_fail));
                        DBManager.instance(mContext).getMessageInfoDb().updateOneNotifyMessage(message);
                        return;
                    }
                    message.setFileUrl(path);

                    // Saves the new fileUrl at once; the update below runs again for every message
                    // type.
                    DBManager.instance(mContext).getMessageInfoDb().updateOneNotifyMessage(message);

                }
                // Persists the remote image, audio and file URLs with status 3 before the message
                // is handed on for sending.
                DBManager.instance(mContext).getMessageInfoDb().updateOneNotifyMessage(message);
                // The JSON is built from the local imgPath and audioPath; if building it throws,
                // the event carries "" instead.
                EventBus.getDefault().post(new MessageEvent(message, getJsonContent(message, imgPath, audioPath, audioLong), MessageEvent.messageEnum.send_message));
            }
        }).start();
    }

    /**
     * Uploads one local file and returns the URL the server gives. It returns "" for an empty path
     * or an empty response body, and null when the server's "status" is false. A
     * JSONException is swallowed and null is returned. IOException from the request itself
     * propagates to the caller.
     */
    private String uploadFile(String path) throws IOException {
        if (path.length() == 0) return "";
        String picPath = "";
        // Takes the name after the last "/", so "/sdcard/a/b.jpg" is sent as "b.jpg"; a path
        // without "/" is sent whole.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The request runs on the calling worker thread and blocks it until the response body is
        // read; the account id is read from preferences again here.
        String response = OkHttpUtils.post().addFile("file", fileName, new File(path)).addParams("empNo", SPUtils.getSPString(mContext, "account_username")).addParams("uploadTime", timestamp).url(Constants.UPLOAD_FILE_URL).build().execute().body().string();
        L.e("picture : " + response);
        if (response.length() == 0) return "";
        try {
            JSONObject obj = new JSONObject(response);
            if (JsonUtils.isBoolean(obj, "status")) {
                picPath = JsonUtils.isNull(obj, "url");

                if (picPath.startsWith("http")) {
                    picPath = JsonUtils.isNull(obj, "url");
                } else {
                    // A relative URL is turned into an absolute one by prefixing BASE_FILE_URL, so
                    // "f/x.png" becomes BASE_FILE_URL + "f/x.png".
                    picPath = Constants.BASE_FILE_URL + picPath;
                }

                // For type 2, each successful upload also records the file in the group's file
                // list.
                if (type == 2) {
                    saveClusterFiles(path, picPath);
                }
            } else {

                picPath = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            picPath = null;
        } finally {
            return picPath;
        }
    }

    /**
     * Works the same way as uploadFile and returns the same values: "" for an empty path or empty
     * body, null when the status check fails or the JSON cannot be parsed, and a URL made absolute
     * with BASE_FILE_URL. Only the log lines differ. IOException from the request propagates to
     * executeThread, which treats it as a failure.
     */
    private String uploadAudio(String path) throws IOException {
        if (path.length() == 0) return "";
        String audioPath = "";
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String response = OkHttpUtils.post().addFile("file", fileName, new File(path)).addParams("empNo", SPUtils.getSPString(mContext, "account_username")).addParams("uploadTime", timestamp).url(Constants.UPLOAD_FILE_URL).build().execute().body().string();
        L.e(" audio : " + response);
        if (response.length() == 0) return "";
        try {
            JSONObject obj = new JSONObject(response);
            if (JsonUtils.isBoolean(obj, "status")) {
                audioPath = JsonUtils.isNull(obj, "url");

                if (audioPath.startsWith("http")) {
                    audioPath = JsonUtils.isNull(obj, "url");
                } else {
                    audioPath = Constants.BASE_FILE_URL + audioPath;
                }

                if (type == 2) {
                    saveClusterFiles(path, audioPath);
                }

                L.i("audio:" + audioPath);
            } else {
                audioPath = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            audioPath = null;
        } finally {
            return audioPath;
        }

    }

    /**
     * Builds a record of the upload, with the group id taken from toJid, the uploader from
     * fromJID, the local file name, the download URL and the size from FileSizeUtil. The record is
     * posted as a SAVE_CREATION_FILES contacts event, leaving the actual saving to whichever
     * subscriber handles that event.
     */
    private void saveClusterFiles(String path, String downloadUrl) throws JSONException {
        File file = new File(path);
        JSONObject objectRoot = new JSONObject();
        objectRoot.put("groupId", message.getToJid());
        objectRoot.put("uploaderId", message.getFromJID());
        objectRoot.put("fileName", file.getName());
        objectRoot.put("downloadUrl", downloadUrl);
        objectRoot.put("size", FileSizeUtil.getFileOrFilesSize(path, 1));

        EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.SAVE_CREATION_FILES, objectRoot.toString()));
    }

    /**
     * Nests the message three levels deep: a head object with timestamp, audience, speaker and id,
     * whose Content object wraps the data object and a fromObject of sender details. Any exception
     * returns "".
     */
    private String getJsonContent(MessageInfo msgInfo, String imagePath, String audioPath, String audioLong) {
        try {
            JSONObject messageObject = new JSONObject();
            messageObject.put("messageType", msgInfo.getMessageType());
            messageObject.put("accountType", msgInfo.getAccountType());
            messageObject.put("toJid", msgInfo.getToJid());
            messageObject.put("toName", msgInfo.getToName());
            messageObject.put("toImageURL", msgInfo.getToImageURL());
            messageObject.put("fromJid", msgInfo.getFromJID());
            messageObject.put("fromName", msgInfo.getFromName());
            messageObject.put("fromImageURL", msgInfo.getFromImageURL());
            messageObject.put("title", msgInfo.getTitle());
            // Newlines are replaced with the literal "%%n", so "hi\nthere" is sent as
            // "hi%%nthere"; the same escaped text is used in data.textContent and Content.content.
            String textContent = msgInfo.getContent().replaceAll("\n", "%%n");
            messageObject.put("textContent", textContent);

            messageObject.put("imgContent", imagePath);

            messageObject.put("audioContent", audioPath);
            messageObject.put("audioLong", audioLong);

            messageObject.put("notifyUrl", msgInfo.getNotifyUrl());

            messageObject.put("id", msgInfo.getId());
            messageObject.put("messageDate", msgInfo.getTimestamp());
            messageObject.put("appointJids", msgInfo.getAppointJids());
            messageObject.put("fileUrl", msgInfo.getFileUrl());

            JSONObject headObject = new JSONObject();
            headObject.put("Timestamp", msgInfo.getTimestamp());
            headObject.put("AudienceID", msgInfo.getAudienceID());
            headObject.put("SpeakerID", msgInfo.getSpeakerID());
            headObject.put("MessageId", msgInfo.getId());

            JSONObject contentObject = new JSONObject();
            contentObject.put("data", messageObject);
            contentObject.put("formId", msgInfo.getFormId());
            contentObject.put("targetId", msgInfo.getTargetId());
            contentObject.put("content", textContent);

            // Type 0 takes the group name and id from the message's own group fields, with channel
            // "301" and prefix "P". Every other type uses toJid and toName as the group, with
            // channel "231" and prefix "G".
            if(type == 0) {//0:message 1:clusterMessage
                contentObject.put("channelInterfaceId", "301");
                contentObject.put("groupName", msgInfo.getGroupName());
                contentObject.put("groupId", msgInfo.getGroupId());
            }else{
                contentObject.put("channelInterfaceId", "231");
                contentObject.put("groupId", msgInfo.getToJid());
                contentObject.put("groupName", msgInfo.getToName());
            }
            contentObject.put("timeStamp", msgInfo.getTimestamp());
            contentObject.put("id", msgInfo.getId());

            // These flags are fixed for every outgoing message, whatever the message holds.
            contentObject.put("isMine", true);
            contentObject.put("isPrivate", false);

            contentObject.put("messageType", "FT");
            if (type == 0) {
                contentObject.put("messagePref", "P");
            } else {
                contentObject.put("messagePref", "G");
            }

            contentObject.put("isShow", true);
            contentObject.put("nativePath", msgInfo.getNativePath());
            contentObject.put("backUpPath", msgInfo.getBackUpPath());
            contentObject.put("size", msgInfo.getSize());
            contentObject.put("isSendSuccess", msgInfo.getIsSendSuccess());
            contentObject.put("title", msgInfo.getTitle());

            JSONObject fromObject = new JSONObject();
            fromObject.put("PNAME", msgInfo.getpName());
            fromObject.put("Company", msgInfo.getCompany());
            fromObject.put("Dept", msgInfo.getDept());
            fromObject.put("DEPTNO", msgInfo.getDeptNo());
            fromObject.put("EMPNO", msgInfo.getEmpno());
            fromObject.put("FNAME", msgInfo.getfName());
            fromObject.put("COLOR", msgInfo.getColor());

            contentObject.put("fromObject", fromObject);

            headObject.put("Content", contentObject);
            return headObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

}
