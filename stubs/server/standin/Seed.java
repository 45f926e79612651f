/*
 * Stand-in for the enterprise directory behind the real IM and HTTP API servers: loads
 * stubs/data/seed.json (users, department tree, groups, group files, menus, app version) and holds
 * it in memory, where both stand-in servers read it and record changes. Callers that change it
 * synchronize on the Seed.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Seed {

    /** stubs/data, relative to the project folder (Maven's working directory). */
    public static final File DIR = new File(System.getProperty("standin.data", "stubs/data"));

    /** users by EMPNO (= account, the IM user ID). */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** groups by GroupID; Members and Managers hold EMPNOs, CreatorID is the owner. */
    public final Map<String, JSONObject> groups = new LinkedHashMap<>();
    public final JSONObject departments;
    public final JSONArray groupFiles;
    public final JSONArray menus;
    public final JSONObject app;

    private Seed(JSONObject root) throws JSONException {
        JSONArray u = root.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) {
            users.put(u.getJSONObject(i).getString("EMPNO"), u.getJSONObject(i));
        }
        JSONArray g = root.getJSONArray("groups");
        for (int i = 0; i < g.length(); i++) {
            groups.put(g.getJSONObject(i).getString("GroupID"), g.getJSONObject(i));
        }
        departments = root.getJSONObject("departments");
        groupFiles = root.getJSONArray("groupFiles");
        menus = root.getJSONArray("menus");
        app = root.getJSONObject("app");
    }

    public static Seed load() {
        try {
            return new Seed(new JSONObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()),
                    StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + new File(DIR, "seed.json").getAbsolutePath(), e);
        }
    }

    public synchronized JSONObject user(String empNo) {
        return empNo == null ? null : users.get(empNo);
    }

    /** The user whose bound phone (MOBILEPHONE) is this number, or null. */
    public synchronized JSONObject userByPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        for (JSONObject user : users.values()) {
            if (phone.equals(user.optString("MOBILEPHONE"))) {
                return user;
            }
        }
        return null;
    }

    /** The user's contact card as parseContactsInfo reads it: the seed entry without its secrets. */
    public synchronized JSONObject contact(String empNo) {
        JSONObject user = user(empNo);
        if (user == null) {
            return null;
        }
        try {
            JSONObject card = new JSONObject(user.toString());
            card.remove("password");
            card.remove("imKey");
            card.remove("apps");
            card.remove("portal");
            return card;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** EMPNOs of a group's members, or null for an unknown group. */
    public synchronized String[] members(String groupId) {
        JSONObject group = groups.get(groupId);
        if (group == null) {
            return null;
        }
        JSONArray members = group.optJSONArray("Members");
        String[] ids = new String[members == null ? 0 : members.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = members.optString(i);
        }
        return ids;
    }
}
