package com.zalvilia.zalvilia.class_file;

/**
 * One entry of a "transaction" node, as the wallet history shows it.
 */
public class Transaction {

    private String key;
    private String purpose;
    private String amount;
    private String type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
