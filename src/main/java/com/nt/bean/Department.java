/*
 * Models one node of a department tree. pid points to a parent by id, departments holds child
 * Department objects, and userList holds String entries. Both lists start empty, have no setters
 * and are returned directly, so callers build the tree by adding to them.
 */
package com.nt.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializing a Department also writes every child reachable through departments, so a root
 * carries its whole subtree.
 */
public class Department implements Serializable {

    private int level;
    /**
     * level and sort are ints defaulting to 0; this class never orders children by them.
     */
    private int sort;
    private String nodeId;
    private String nodeName;
    private String pid;
    private String nodeUuid;
    private String tag;
    private List<String> userList = new ArrayList<>();
    private List<Department> departments = new ArrayList<>();

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getNodeUuid() {
        return nodeUuid;
    }

    public void setNodeUuid(String nodeUuid) {
        this.nodeUuid = nodeUuid;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<String> getUserList() {
        return userList;
    }

    public List<Department> getDepartments() {
        return departments;
    }

}
