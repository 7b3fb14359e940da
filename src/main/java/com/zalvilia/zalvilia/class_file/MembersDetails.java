package com.zalvilia.zalvilia.class_file;

/**
 * One member of a "Users" node, as the downline lists show it.
 */
public class MembersDetails {

    private String key;
    private String fname;
    private String lname;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }
}
