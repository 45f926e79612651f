/*
 * Holds one contact search result: a count kept as a string, plus the list of matching
 * ContactsInfo entries.
 */
package com.nt.bean;

import java.util.ArrayList;
import java.util.List;

public class SearchContact {

    private String countNumber;
    private List<ContactsInfo> contactsInfos = new ArrayList<>();

    public String getCountNumber() {
        return countNumber;
    }

    public void setCountNumber(String countNumber) {
        this.countNumber = countNumber;
    }

    /**
     * Returns the live list rather than a copy; since there is no setter, results are filled by
     * adding to this list.
     */
    public List<ContactsInfo> getContactsInfos() {
        return contactsInfos;
    }

}
