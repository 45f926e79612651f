/*
 * Holds one menu entry's text properties: identity, name, description, image, two URLs, owner, app
 * code, and the node and sort keys. Every field is a String with a plain accessor and no checks,
 * and the class is not Serializable.
 */
package com.nt.bean;

public class MenuItemPower {

    private String id;
    private String url;
    private String image;
    private String node;
    private String description;
    private String name;
    /**
     * nodeSort and menuSort are Strings, so comparing them directly orders by text, which puts
     * "10" before "9"; numeric ordering needs parsing first.
     */
    private String nodeSort;
    private String menuSort;
    /**
     * url and mobileUrl are separate values; nothing in this class picks between them.
     */
    private String mobileUrl;
    private String appCode;
    private String menuItemOwner;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeSort() {
        return nodeSort;
    }

    public void setNodeSort(String nodeSort) {
        this.nodeSort = nodeSort;
    }

    public String getMenuSort() {
        return menuSort;
    }

    public void setMenuSort(String menuSort) {
        this.menuSort = menuSort;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getMenuItemOwner() {
        return menuItemOwner;
    }

    public void setMenuItemOwner(String menuItemOwner) {
        this.menuItemOwner = menuItemOwner;
    }

    /**
     * Omits image and description, so two items that differ only in those print the same text.
     */
    @Override
    public String toString() {
        return "MenuItemPower{id=" + id + ", name=" + name + ", appCode=" + appCode + ", node=" + node
                + ", nodeSort=" + nodeSort + ", menuSort=" + menuSort + ", mobileUrl=" + mobileUrl
                + ", url=" + url + ", menuItemOwner=" + menuItemOwner + "}";
    }

}
