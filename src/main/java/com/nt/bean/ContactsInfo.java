/*
 * Describes one person in the directory: name parts, company and department, contact channels,
 * identity fields, status and a UI selection flag. It is Serializable. Equality and hashing use
 * empNo alone, so two instances for the same employee count as one in sets, maps and list lookups,
 * even when their other fields differ.
 */
package com.nt.bean;

import java.io.Serializable;

public class ContactsInfo implements Serializable {

    private String occ;
    private String pName;
    private String company;
    private String dept;
    private String upDateTime;
    /**
     * id and ID are separate fields with separate accessors; Java treats them as distinct, and
     * neither takes part in equals.
     */
    private String id;
    private String deptNo;
    private String birthDay;
    private String idCardNo;
    private String mobilePhone;
    /**
     * The only field that equals and hashCode read. Changing it while the object is in a HashSet,
     * or is a HashMap key, leaves the object in the wrong bucket, so set it before inserting.
     */
    private String empNo;
    private String fName;
    private String createTime;
    private String officePhone;
    private String weixin;
    private String qq;
    private String email;
    private String acount;
    private String version;
    private String fempType;
    private String fDipoma;
    private String technicalPost;
    private String headUrl;
    /**
     * localUpdateTime sits beside upDateTime and createTime as separate text values; this class
     * never compares or parses them.
     */
    private String localUpdateTime;
    /**
     * status and sex are plain ints defaulting to 0; their meanings come from whoever sets them.
     */
    private int status;
    private int sex;
    private String ID;
    /**
     * UI selection state that is not part of equality, so toggling it never changes set or map
     * membership.
     */
    private boolean selected;

    public String getOcc() {
        return occ;
    }

    public void setOcc(String occ) {
        this.occ = occ;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getUpDateTime() {
        return upDateTime;
    }

    public void setUpDateTime(String upDateTime) {
        this.upDateTime = upDateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeptNo() {
        return deptNo;
    }

    public void setDeptNo(String deptNo) {
        this.deptNo = deptNo;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmpNo() {
        return empNo;
    }

    public void setEmpNo(String empNo) {
        this.empNo = empNo;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public void setOfficePhone(String officePhone) {
        this.officePhone = officePhone;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAcount() {
        return acount;
    }

    public void setAcount(String acount) {
        this.acount = acount;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFempType() {
        return fempType;
    }

    public void setFempType(String fempType) {
        this.fempType = fempType;
    }

    public String getfDipoma() {
        return fDipoma;
    }

    public void setfDipoma(String fDipoma) {
        this.fDipoma = fDipoma;
    }

    public String getTechnicalPost() {
        return technicalPost;
    }

    public void setTechnicalPost(String technicalPost) {
        this.technicalPost = technicalPost;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getLocalUpdateTime() {
        return localUpdateTime;
    }

    public void setLocalUpdateTime(String localUpdateTime) {
        this.localUpdateTime = localUpdateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Accepts any ContactsInfo, including subclasses. For example, two objects with empNo "E1" but
     * different id and selected values are equal. Two objects whose empNo is null are equal to
     * each other, while null against "E1" is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactsInfo)) return false;
        String other = ((ContactsInfo) o).empNo;
        return empNo == null ? other == null : empNo.equals(other);
    }

    /**
     * Consistent with equals: the same empNo gives the same hash, and a null empNo maps to 0.
     */
    @Override
    public int hashCode() {
        return empNo == null ? 0 : empNo.hashCode();
    }

}
