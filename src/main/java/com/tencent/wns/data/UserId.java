package com.tencent.wns.data;

/**
 * An account's id at the server: the uid string and the numeric uin.
 */
public class UserId {

    /**
     * Both fields are public and may change after construction; uid may be null.
     */
    public String uid;

    public long uin;

    public UserId(String uid, long uin) {
        this.uid = uid;
        this.uin = uin;
    }

    @Override
    public String toString() {
        return "UserId [uid=" + uid + ", uin=" + uin + "]";
    }
}
