/*
 * Stand-in for the app server behind the IM server's "_0": answers the app's requests (custom
 * messages and queries with com.nt.im.InformationType codes, JSON in and out) from the Seed and
 * remembers changes (groups created, renamed, joined, left, dissolved and handed over, managers,
 * group files, head images, read marks); stores chat messages, delivers each to its AudienceID or to
 * the group's other members, and keeps them for history; pushes group changes to the members.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer implements ImServer.AppServer {

    private final Seed seed;
    private final ImServer im;
    /** chat messages in the order they came */
    private final List<Message> messages = new ArrayList<>();

    private static final class Message {
        final JSONObject body;
        final String id, speaker, audience;
        final boolean group;
        final long time;
        /** who has read it: the audience, or group members */
        final Set<String> readBy = new HashSet<>();

        Message(JSONObject body, String speaker, boolean group) {
            this.body = body;
            this.id = body.optString("MessageId");
            this.speaker = speaker;
            this.audience = body.optString("AudienceID");
            this.group = group;
            this.time = body.optLong("Timestamp");
        }
    }

    public AppServer(Seed seed, ImServer im) {
        this.seed = seed;
        this.im = im;
    }

    @Override
    public byte[] query(String sender, int type, byte[] content) {
        String text = new String(content, StandardCharsets.UTF_8);
        try {
            synchronized (seed) {
                String reply = answer(sender, type, text);
                StandIn.log("app " + type + " from " + sender + ": " + abbreviate(text) + " -> " + abbreviate(reply));
                return reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            StandIn.log("app " + type + " from " + sender + " failed: " + e);
            return refused(e.toString()).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** What is told rather than asked is handled the same way; the answer is dropped. */
    @Override
    public void message(String sender, int type, byte[] content) {
        query(sender, type, content);
    }

    private String answer(String sender, int type, String text) throws JSONException {
        switch (type) {
            case 90: // GET_ALL_CONTRACTS
                return cards(seed.users.keySet()).toString();
            case 84: // All_DEPARTMENT
                return seed.departments.toString();
            case 2: // GET_USER_LIST: EMPNOs
                return cards(strings(new JSONArray(text))).toString();
            case 0: { // GET_USER_INFO: an EMPNO
                JSONObject card = seed.contact(text);
                return card == null ? "" : card.toString();
            }
            case 89: // SEARCH_All_CONTACTS
                return searchContacts(new JSONObject(text));
            case 50: // SEARCH_GLOBAL
                return searchAll(sender, new JSONObject(text));
            case 211: { // GET_ALL_CLUSTER: the sender's groups
                JSONArray list = new JSONArray();
                for (JSONObject group : seed.groups.values()) {
                    if (has(group, "Members", sender)) {
                        list.put(cluster(group, false));
                    }
                }
                return list.toString();
            }
            case 207: { // GET_CLUSTER_MEMBER: a group id
                JSONObject group = seed.groups.get(text);
                return group == null || !has(group, "Members", sender) ? "" : cluster(group, true).toString();
            }
            case 215: // CREATION_CLUSTER
                return create(sender, new JSONObject(text));
            case 203: // ADD_CLUSTER_MEMBERS
            case 204: // DELETE_CLUSTER_MEMBERS
                return changeMembers(sender, type == 203, new JSONObject(text));
            case 202: // DELETE_CLUSTER: a group id
            case 218: // LEAVE_CLUSTER: a group id
                return dissolveOrLeave(sender, type == 202, text);
            case 201: { // UPDATE_CLUSTER_NAME
                JSONObject request = new JSONObject(text);
                JSONObject group = seed.groups.get(request.optString("groupId"));
                String name = request.optString("groupName");
                if (group == null || !has(group, "Members", sender) || name.isEmpty()) {
                    return refused("not a member or no name");
                }
                group.put("Name", name);
                notifyMembers(group, 229, sender);
                return ok();
            }
            case 233: { // CLUSTER_TRANSFER
                JSONObject request = new JSONObject(text);
                JSONObject group = seed.groups.get(request.optString("groupId"));
                String owner = request.optString("groupOwner");
                if (group == null || !sender.equals(group.optString("CreatorID")) || !has(group, "Members", owner)) {
                    return refused("only the owner hands a group to a member");
                }
                group.put("CreatorID", owner);
                notifyMembers(group, 234, sender);
                return ok();
            }
            case 205: // managers: "type" "1" adds, "0" removes
                return changeManagers(sender, new JSONObject(text));
            case 221: { // QUERY_CREATION_FILE: a group id
                JSONArray files = new JSONArray();
                for (int i = 0; i < seed.groupFiles.length(); i++) {
                    if (text.equals(seed.groupFiles.getJSONObject(i).optString("GroupId"))) {
                        files.put(seed.groupFiles.getJSONObject(i));
                    }
                }
                return files.toString();
            }
            case 220: // SAVE_CREATION_FILES
                return saveFile(new JSONObject(text));
            case 11: { // MODIFICATION_HEAD_IMAGE: the new URL
                JSONObject user = seed.user(sender);
                if (user == null || text.isEmpty()) {
                    return "";
                }
                user.put("HEADURL", text);
                return seed.contact(sender).toString();
            }
            case 231: // CLUSTER_MESSAGE_STATUS
                return readState(new JSONObject(text));
            case 306: // MESSAGE_ONE2_SERVER_UNREAD: the sender has read these
            case 307: // MESSAGE_CLUSTER_SERVER_UNREAD
                return markRead(sender, new JSONObject(text).getJSONArray("ChatRecordId"));
            case 310: // MESSAGE_ONE2_UNREAD: read state of the sender's messages
            case 235: // MESSAGE_CLUSTER_UNREAD
                return unread(sender, type == 235, new JSONObject(text).getJSONArray("ChatRecordId"));
            case 308: // MESSAGE_HISTORY: everything the sender took part in
                return history(sender, null, Long.MAX_VALUE, Integer.MAX_VALUE);
            case 309: // MESSAGE_ONE2_HISTORY
            case 232: { // CLUSTER_MESSAGE_HISTORY
                JSONObject request = new JSONObject(text);
                return history(sender, request.getString("jid"), request.getLong("time"), request.getInt("count"));
            }
            case 301: // MESSAGE_ONE2_SERVER
            case 213: // MESSAGE_CLUSTER_SERVER
                return chat(sender, type, new JSONObject(text));
            default:
                return refused("unknown request " + type);
        }
    }

    // ------------------------------------------------------------------ groups

    /**
     * A group as parseCluster reads it; with members, Members and Managers are contact cards apart,
     * the owner first among the managers (the screens list "群主、管理员" together).
     */
    private JSONObject cluster(JSONObject group, boolean withMembers) throws JSONException {
        JSONObject copy = new JSONObject(group.toString());
        List<String> members = strings(group.getJSONArray("Members"));
        List<String> managers = strings(group.getJSONArray("Managers"));
        copy.put("MemberSize", members.size());
        if (withMembers) {
            managers.remove(group.optString("CreatorID")); // a manager the group was handed to
            managers.add(0, group.optString("CreatorID"));
            members.removeAll(managers);
            copy.put("Members", cards(members));
            copy.put("Managers", cards(managers));
        }
        return copy;
    }

    private String create(String sender, JSONObject request) throws JSONException {
        Set<String> members = new HashSet<>();
        members.add(sender);
        for (String member : strings(request.getJSONArray("members"))) {
            if (seed.user(member) != null) {
                members.add(member);
            }
        }
        if (members.size() < 2) {
            return refused("a group needs another member");
        }
        String id;
        for (int n = seed.groups.size() + 1001; ; n++) {
            id = "g" + n;
            if (!seed.groups.containsKey(id)) {
                break;
            }
        }
        JSONObject group = new JSONObject().put("GroupID", id).put("Id", id)
                .put("Name", request.optString("groupName")).put("CreatorID", sender)
                .put("CreateTime", now()).put("Announce", request.optString("announce"))
                .put("Discription", request.optString("discription")).put("Notice", "").put("Version", 1)
                .put("Managers", new JSONArray()).put("Members", new JSONArray(members));
        seed.groups.put(id, group);
        notifyMembers(group, 228, sender);
        return new JSONObject().put("status", true).put("groupId", id).toString();
    }

    /** Members add members; the owner and managers remove them (not the owner). */
    private String changeMembers(String sender, boolean add, JSONObject request) throws JSONException {
        JSONObject group = seed.groups.get(request.optString("groupId"));
        List<String> changed = strings(request.getJSONArray("members"));
        if (group == null || changed.isEmpty() || (add ? !has(group, "Members", sender)
                : !sender.equals(group.optString("CreatorID")) && !has(group, "Managers", sender))) {
            return refused("not allowed");
        }
        List<String> members = strings(group.getJSONArray("Members"));
        for (String member : changed) {
            if (add ? seed.user(member) == null || members.contains(member)
                    : !members.contains(member) || member.equals(group.optString("CreatorID"))) {
                return refused((add ? "cannot add " : "cannot remove ") + member);
            }
        }
        if (add) {
            members.addAll(changed);
        } else {
            members.removeAll(changed);
            List<String> managers = strings(group.getJSONArray("Managers"));
            managers.removeAll(changed);
            group.put("Managers", new JSONArray(managers));
        }
        group.put("Members", new JSONArray(members));
        notifyMembers(group, add ? 227 : 225, sender);
        if (!add) { // the removed hear of it too, and drop the group
            for (String member : changed) {
                push(member, 225, cluster(group, false));
            }
        }
        return ok();
    }

    /** The owner dissolves a group; any other member leaves it. */
    private String dissolveOrLeave(String sender, boolean dissolve, String groupId) throws JSONException {
        JSONObject group = seed.groups.get(groupId);
        boolean owner = group != null && sender.equals(group.optString("CreatorID"));
        if (group == null || !has(group, "Members", sender) || owner != dissolve) {
            return refused(dissolve ? "only the owner dissolves a group" : "the owner cannot leave");
        }
        if (dissolve) {
            seed.groups.remove(groupId);
        } else {
            List<String> members = strings(group.getJSONArray("Members"));
            members.remove(sender);
            group.put("Members", new JSONArray(members));
            List<String> managers = strings(group.getJSONArray("Managers"));
            managers.remove(sender);
            group.put("Managers", new JSONArray(managers));
        }
        notifyMembers(group, dissolve ? 226 : 225, sender);
        return ok();
    }

    private String changeManagers(String sender, JSONObject request) throws JSONException {
        JSONObject group = seed.groups.get(request.optString("groupId"));
        if (group == null || !sender.equals(group.optString("CreatorID"))) {
            return refused("only the owner names managers");
        }
        boolean add = "1".equals(request.optString("type"));
        List<String> managers = strings(group.getJSONArray("Managers"));
        for (String member : strings(request.getJSONArray("managers"))) {
            if (!has(group, "Members", member) || member.equals(sender) || managers.contains(member) != !add) {
                return refused("cannot change manager " + member);
            }
            if (add) {
                managers.add(member);
            } else {
                managers.remove(member);
            }
        }
        group.put("Managers", new JSONArray(managers));
        return ok();
    }

    private String saveFile(JSONObject request) throws JSONException {
        JSONObject uploader = seed.user(request.optString("uploaderId"));
        if (!seed.groups.containsKey(request.optString("groupId")) || uploader == null) {
            return refused("no such group or uploader");
        }
        seed.groupFiles.put(new JSONObject().put("Id", "f" + (seed.groupFiles.length() + 1))
                .put("GroupId", request.optString("groupId")).put("UploaderId", request.optString("uploaderId"))
                .put("UploadFname", uploader.optString("FNAME")).put("CreateTime", now())
                .put("FileName", request.optString("fileName")).put("Size", request.optString("size"))
                .put("DownloadUrl", request.optString("downloadUrl")));
        return ok();
    }

    private void notifyMembers(JSONObject group, int type, String sender) throws JSONException {
        JSONObject pushed = cluster(group, false);
        for (String member : strings(group.getJSONArray("Members"))) {
            if (!member.equals(sender)) {
                push(member, type, pushed);
            }
        }
    }

    // ------------------------------------------------------------------ search

    private String searchContacts(JSONObject request) throws JSONException {
        List<String> found = matchingUsers(request.optString("inputPrice"));
        return new JSONObject().put("countNumber", String.valueOf(found.size()))
                .put("contacts", cards(page(found, request))).toString();
    }

    private String searchAll(String sender, JSONObject request) throws JSONException {
        String input = request.optString("inputPrice");
        List<String> users = matchingUsers(input);
        List<JSONObject> depts = new ArrayList<>();
        matchingDepartments(seed.departments, input, depts);
        List<JSONObject> groups = new ArrayList<>();
        for (JSONObject group : seed.groups.values()) {
            if (has(group, "Members", sender) && group.optString("Name").contains(input)) {
                groups.add(cluster(group, false));
            }
        }
        return new JSONObject().put("userCount", String.valueOf(users.size()))
                .put("deptCount", String.valueOf(depts.size())).put("groupCount", String.valueOf(groups.size()))
                .put("users", cards(page(users, request))).put("depts", new JSONArray(page(depts, request)))
                .put("groups", new JSONArray(page(groups, request))).toString();
    }

    private List<String> matchingUsers(String input) {
        List<String> found = new ArrayList<>();
        for (JSONObject user : seed.users.values()) {
            if (!input.isEmpty() && (user.optString("FNAME").contains(input) || user.optString("EMPNO").contains(input))) {
                found.add(user.optString("EMPNO"));
            }
        }
        return found;
    }

    private static void matchingDepartments(JSONObject node, String input, List<JSONObject> found) throws JSONException {
        if (!input.isEmpty() && node.optString("NodeName").contains(input)) {
            found.add(node);
        }
        JSONArray children = node.getJSONArray("SubNode");
        for (int i = 0; i < children.length(); i++) {
            matchingDepartments(children.getJSONObject(i), input, found);
        }
    }

    /** currentPage (from 1) of pageCount items. */
    private static <T> List<T> page(List<T> all, JSONObject request) {
        int size = Math.max(request.optInt("pageCount", 10), 1);
        int from = Math.max(request.optInt("currentPage", 1) - 1, 0) * size;
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    // ------------------------------------------------------------------ chat

    private String chat(String sender, int type, JSONObject body) throws JSONException {
        boolean group = type == 213;
        String audience = body.optString("AudienceID");
        JSONObject target = group ? seed.groups.get(audience) : seed.user(audience);
        if (target == null || body.optString("MessageId").isEmpty() || group && !has(target, "Members", sender)) {
            return refused("no such audience");
        }
        messages.add(new Message(body, sender, group));
        for (String to : group ? strings(target.getJSONArray("Members")) : Collections.singletonList(audience)) {
            if (!to.equals(sender)) {
                push(to, type, body);
            }
        }
        return ok();
    }

    private String markRead(String reader, JSONArray ids) throws JSONException {
        List<String> read = strings(ids);
        for (Message message : messages) {
            if (read.contains(message.id) && !message.speaker.equals(reader) && takesPart(reader, message)) {
                message.readBy.add(reader);
            }
        }
        return ok();
    }

    /** For the sender's own messages: whether the audience read it, or how many members have not. */
    private String unread(String sender, boolean group, JSONArray ids) throws JSONException {
        List<String> wanted = strings(ids);
        JSONArray states = new JSONArray();
        for (Message message : messages) {
            if (message.group != group || !wanted.contains(message.id) || !message.speaker.equals(sender)) {
                continue;
            }
            if (group) {
                JSONObject target = seed.groups.get(message.audience);
                int others = target == null ? 0 : target.getJSONArray("Members").length() - 1;
                states.put(new JSONObject().put("MessageId", message.id)
                        .put("UnreadCounts", Math.max(others - message.readBy.size(), 0)));
            } else {
                states.put(new JSONObject().put("MessageId", message.id)
                        .put("NotifyStatus", message.readBy.isEmpty() ? 0 : 1));
            }
        }
        return states.toString();
    }

    /** Who of a group message's members (the speaker aside) has read it and who has not. */
    private String readState(JSONObject request) throws JSONException {
        JSONObject group = seed.groups.get(request.optString("groupId"));
        for (Message message : messages) {
            if (group != null && message.id.equals(request.optString("chatId"))) {
                List<String> read = new ArrayList<>(), unread = new ArrayList<>();
                for (String member : strings(group.getJSONArray("Members"))) {
                    if (!member.equals(message.speaker)) {
                        (message.readBy.contains(member) ? read : unread).add(member);
                    }
                }
                return new JSONObject().put("read", cards(read)).put("unread", cards(unread)).toString();
            }
        }
        return new JSONObject().put("read", new JSONArray()).put("unread", new JSONArray()).toString();
    }

    /** The last count messages before time of one chat (jid: the peer or the group; null: all), oldest first. */
    private String history(String user, String jid, long time, int count) {
        List<JSONObject> found = new ArrayList<>();
        for (Message message : messages) {
            boolean inChat = jid == null ? takesPart(user, message) : message.group
                    ? message.audience.equals(jid) && takesPart(user, message)
                    : message.speaker.equals(user) && message.audience.equals(jid)
                    || message.speaker.equals(jid) && message.audience.equals(user);
            if (inChat && message.time < time) {
                found.add(message.body);
            }
        }
        return new JSONArray(found.subList(Math.max(found.size() - count, 0), found.size())).toString();
    }

    private boolean takesPart(String user, Message message) {
        if (!message.group) {
            return user.equals(message.speaker) || user.equals(message.audience);
        }
        JSONObject group = seed.groups.get(message.audience);
        return group != null && has(group, "Members", user);
    }

    // ------------------------------------------------------------------ helpers

    private void push(String user, int type, JSONObject content) {
        im.push(user, type, content.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray cards(Iterable<String> empNos) {
        JSONArray cards = new JSONArray();
        for (String empNo : empNos) {
            JSONObject card = seed.contact(empNo);
            if (card != null) {
                cards.put(card);
            }
        }
        return cards;
    }

    private static boolean has(JSONObject group, String key, String empNo) {
        JSONArray list = group.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optString(i).equals(empNo)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static String ok() {
        return "{\"status\":true}";
    }

    private static String refused(String why) {
        try {
            return new JSONObject().put("status", false).put("msg", why).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String abbreviate(String text) {
        return text == null || text.length() <= 200 ? text : text.substring(0, 200) + "...";
    }
}
