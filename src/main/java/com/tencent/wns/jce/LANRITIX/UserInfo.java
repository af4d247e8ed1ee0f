/*
 * Serializes a user profile of six strings and an int flag as JCE tags 0 to 6, and reads it back
 * in the same order. The strings start empty and are written only when non-null, while the int is
 * always written. display and displaySimple render the fields in tag order for logs.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Profile returned by wns.getuidbybusiid, tags 0 to 6; isClosed 1 means closed.
 */
public final class UserInfo extends JceStruct {
    public String nickname = "";
    public String sex = "";
    public String logo = "";
    public String country = "";
    public String province = "";
    public String city = "";
    public int isClosed = 0;

    public UserInfo() {
    }

    public void writeTo(JceOutputStream _os) {
        // Each null string drops its tag from the output instead of failing, so a partly filled
        // profile still serializes.
        if (this.nickname != null) {
            _os.write(this.nickname, 0);
        }
        if (this.sex != null) {
            _os.write(this.sex, 1);
        }
        if (this.logo != null) {
            _os.write(this.logo, 2);
        }
        if (this.country != null) {
            _os.write(this.country, 3);
        }
        if (this.province != null) {
            _os.write(this.province, 4);
        }
        if (this.city != null) {
            _os.write(this.city, 5);
        }
        // The int flag has no null state, so it is always sent, with 0 as its default.
        _os.write(this.isClosed, 6);
    }

    public void readFrom(JceInputStream _is) {
        // Reads are optional and follow the same ascending tag order as writeTo. When adding a
        // field, give it the next tag, 7, and keep both methods in step.
        this.nickname = _is.readString(0, false);
        this.sex = _is.readString(1, false);
        this.logo = _is.readString(2, false);
        this.country = _is.readString(3, false);
        this.province = _is.readString(4, false);
        this.city = _is.readString(5, false);
        this.isClosed = _is.read(this.isClosed, 6, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.nickname, "nickname");
        _ds.display(this.sex, "sex");
        _ds.display(this.logo, "logo");
        _ds.display(this.country, "country");
        _ds.display(this.province, "province");
        _ds.display(this.city, "city");
        _ds.display(this.isClosed, "isClosed");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.nickname, true);
        _ds.displaySimple(this.sex, true);
        _ds.displaySimple(this.logo, true);
        _ds.displaySimple(this.country, true);
        _ds.displaySimple(this.province, true);
        _ds.displaySimple(this.city, true);
        _ds.displaySimple(this.isClosed, false);
    }
}
