/*
 * Carries a list of TokenInfo at JCE tag 0 and decodes it with a static one-entry template; the
 * display methods print it for logs.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/**
 * wns.gettoken reply: the tokens of the account.
 */
public final class WnsCmdGetTokenRsp extends JceStruct {
    public ArrayList<TokenInfo> tokens = null;
    static ArrayList<TokenInfo> cache_tokens = new ArrayList<TokenInfo>();

    /**
     * Type templates for the reader, shared by all instances and filled once here.
     */
    static {
        cache_tokens.add(new TokenInfo());
    }

    public WnsCmdGetTokenRsp() {
    }

    public void writeTo(JceOutputStream _os) {
        if (this.tokens != null) {
            // A null list leaves tag 0 out, while an empty list is still written as a list of
            // length zero.
            _os.write(this.tokens, 0);
        }
    }

    @SuppressWarnings("unchecked")
    public void readFrom(JceInputStream _is) {
        // This unchecked cast relies on the template list holding TokenInfo, and changing the
        // template's element type breaks it.
        this.tokens = (ArrayList<TokenInfo>) _is.read(cache_tokens, 0, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.tokens, "tokens");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.tokens, false);
    }
}
