/*
 * Carries a batch of log entries together with device, account and feedback details. writeTo emits
 * each field under a fixed tag in ascending order, and readFrom asks for the same tags in the same
 * order, each one optional. The reader uses the static cache templates to learn the list and
 * byte-array types. The tag numbers are the wire contract, so a field's tag can't change on one
 * side alone.
 */
package com.tencent.wns.jce.QMF_LOG;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/**
 * Log report posted to the log server, tags 0 to 12; null strings and arrays are left out.
 */
public final class WnsCmdReportLog extends JceStruct {
    public ArrayList<LogInfo> loglist = null;
    public String qua = "";
    public int plat = 0;
    public short version = 0;
    public int size = 0;
    public byte[] UID = null;
    public String sUID = "";
    public String sFeedbackTitle = "";
    public String sFeedback = "";
    public String category = "";
    public int total_size = 0;
    public String attach_info = "";
    public long batchid = 0L;
    /**
     * Holds one LogInfo so the reader knows the list's element type; it is static and is never
     * written out.
     */
    static ArrayList<LogInfo> cache_loglist = new ArrayList<LogInfo>();
    /**
     * Its single byte only marks tag 5 as a byte array for the reader.
     */
    static byte[] cache_UID = new byte[1];

    /**
     * Type templates for the reader, shared by all instances and filled once here.
     */
    static {
        cache_loglist.add(new LogInfo());
    }

    public WnsCmdReportLog() {
    }

    public void writeTo(JceOutputStream _os) {
        // A null list is omitted rather than written as an empty one, so the peer finds no tag 0
        // at all.
        if (this.loglist != null) {
            _os.write(this.loglist, 0);
        }
        if (this.qua != null) {
            _os.write(this.qua, 1);
        }
        // Primitives have no null state, so plat, version, size, total_size and batchid are always
        // written, even when 0.
        _os.write(this.plat, 2);
        _os.write(this.version, 3);
        _os.write(this.size, 4);
        if (this.UID != null) {
            _os.write(this.UID, 5);
        }
        if (this.sUID != null) {
            _os.write(this.sUID, 6);
        }
        if (this.sFeedbackTitle != null) {
            _os.write(this.sFeedbackTitle, 7);
        }
        if (this.sFeedback != null) {
            _os.write(this.sFeedback, 8);
        }
        if (this.category != null) {
            _os.write(this.category, 9);
        }
        _os.write(this.total_size, 10);
        if (this.attach_info != null) {
            _os.write(this.attach_info, 11);
        }
        _os.write(this.batchid, 12);
    }

    @SuppressWarnings("unchecked")
    public void readFrom(JceInputStream _is) {
        // The reader returns the template's type as a plain object, so this cast is unchecked,
        // which is why the method carries the warning suppression.
        this.loglist = (ArrayList<LogInfo>) _is.read(cache_loglist, 0, false);
        // Unlike the primitives, strings are read without the current value as a default, so a tag
        // missing from the stream overwrites the initial "" instead of keeping it.
        this.qua = _is.readString(1, false);
        this.plat = _is.read(this.plat, 2, false);
        this.version = _is.read(this.version, 3, false);
        this.size = _is.read(this.size, 4, false);
        this.UID = _is.read(cache_UID, 5, false);
        this.sUID = _is.readString(6, false);
        this.sFeedbackTitle = _is.readString(7, false);
        this.sFeedback = _is.readString(8, false);
        this.category = _is.readString(9, false);
        this.total_size = _is.read(this.total_size, 10, false);
        this.attach_info = _is.readString(11, false);
        this.batchid = _is.read(this.batchid, 12, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.loglist, "loglist");
        _ds.display(this.qua, "qua");
        _ds.display(this.plat, "plat");
        _ds.display(this.version, "version");
        _ds.display(this.size, "size");
        _ds.display(this.UID, "UID");
        _ds.display(this.sUID, "sUID");
        _ds.display(this.sFeedbackTitle, "sFeedbackTitle");
        _ds.display(this.sFeedback, "sFeedback");
        _ds.display(this.category, "category");
        _ds.display(this.total_size, "total_size");
        _ds.display(this.attach_info, "attach_info");
        _ds.display(this.batchid, "batchid");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.loglist, true);
        _ds.displaySimple(this.qua, true);
        _ds.displaySimple(this.plat, true);
        _ds.displaySimple(this.version, true);
        _ds.displaySimple(this.size, true);
        _ds.displaySimple(this.UID, true);
        _ds.displaySimple(this.sUID, true);
        _ds.displaySimple(this.sFeedbackTitle, true);
        _ds.displaySimple(this.sFeedback, true);
        _ds.displaySimple(this.category, true);
        _ds.displaySimple(this.total_size, true);
        _ds.displaySimple(this.attach_info, true);
        // Only the last field passes false, so no separator follows batchid.
        _ds.displaySimple(this.batchid, false);
    }
}
