/*
 * Bundles one search result: three counts kept as text, plus lists of matching departments,
 * contacts and groups. The lists start empty and have no setters, so results are added into the
 * lists returned by the getters.
 */
package com.nt.bean;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearch {

    /**
     * The counts are Strings and are not derived from the list sizes, so they can differ from
     * them.
     */
    private String userCount;
    private String deptCount;
    private String groupCount;
    private List<Department> departments = new ArrayList<>();
    private List<ContactsInfo> contactsInfos = new ArrayList<>();
    private List<ClusterInfo> clusterInfos = new ArrayList<>();

    public String getUserCount() {
        return userCount;
    }

    public void setUserCount(String userCount) {
        this.userCount = userCount;
    }

    public String getDeptCount() {
        return deptCount;
    }

    public void setDeptCount(String deptCount) {
        this.deptCount = deptCount;
    }

    public String getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(String groupCount) {
        this.groupCount = groupCount;
    }

    public List<Department> getDepartments() {
        return departments;
    }

    public List<ContactsInfo> getContactsInfos() {
        return contactsInfos;
    }

    public List<ClusterInfo> getClusterInfos() {
        return clusterInfos;
    }

    /**
     * Prints only the list sizes, not their entries, which keeps the text short.
     */
    @Override
    public String toString() {
        return "GlobalSearch{userCount=" + userCount + ", deptCount=" + deptCount + ", groupCount=" + groupCount
                + ", departments=" + departments.size() + ", contactsInfos=" + contactsInfos.size()
                + ", clusterInfos=" + clusterInfos.size() + "}";
    }

}
