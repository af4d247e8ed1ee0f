/*
 * Request pairing an optional client key byte array (tag 0) with a string id (tag 1) as a JCE
 * struct. writeTo leaves out any null field, and readFrom reads both tags as optional, so a
 * missing tag raises no error. display and displaySimple write the same two fields into a
 * StringBuilder at the given indent level; the labelled form names each field.
 */
package LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdLoginNoUinReq extends JceStruct implements Cloneable
{
  public byte[] public_clientkey = null;
  public String nouin_id = "";
  static byte[] cache_public_clientkey;

  public String className()
  {
    return "LANRITIX.WnsCmdLoginNoUinReq";
  }

  public String fullClassName() {
    return "com.tencent.wns.jce.LANRITIX.WnsCmdLoginNoUinReq";
  }

  public WnsCmdLoginNoUinReq()
  {
  }

  public WnsCmdLoginNoUinReq(byte[] public_clientkey, String nouin_id) {
    this.public_clientkey = public_clientkey;
    this.nouin_id = nouin_id;
  }

  public byte[] getPublic_clientkey() {
    return this.public_clientkey;
  }

  public void setPublic_clientkey(byte[] public_clientkey) {
    this.public_clientkey = public_clientkey;
  }

  public String getNouin_id() {
    return this.nouin_id;
  }

  public void setNouin_id(String nouin_id) {
    this.nouin_id = nouin_id;
  }

  /**
   * Compares both fields through JceUtil.equals; a null argument yields false.
   */
  public boolean equals(java.lang.Object o) {
    if(null != o) {
      WnsCmdLoginNoUinReq t = (WnsCmdLoginNoUinReq)o;
      return (JceUtil.equals(this.public_clientkey, t.public_clientkey)) && (JceUtil.equals(this.nouin_id, t.nouin_id));
    }
    return false;
  }

  public int hashCode()
  {
    try {
      throw new Exception("Need define key first!");
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }return 0;
  }

  public java.lang.Object clone()
  {
    java.lang.Object o = null;
    try {
      o = super.clone();
    } catch (CloneNotSupportedException ex) {
      assert (false);
    }return o;
  }

  /**
   * The tags written here must match those read in readFrom: 0 for the key and 1 for the id.
   */
  public void writeTo(JceOutputStream _os) {
    if (null != this.public_clientkey)
      _os.write(this.public_clientkey, 0);
    if (null != this.nouin_id)
      _os.write(this.nouin_id, 1);
  }

  public void readFrom(JceInputStream _is) {
    // Same lazy prototype pattern as elsewhere: the array is created once and then reused by every
    // later readFrom on any instance.
    if (null == cache_public_clientkey) {
      cache_public_clientkey = new byte[1];
      byte zero = 0;
      cache_public_clientkey[zero] = zero;
    }
    this.public_clientkey = _is.read(cache_public_clientkey, 0, false);
    this.nouin_id = _is.readString(1, false);
  }

  public void display(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    _ds.display(this.public_clientkey, "public_clientkey");
    _ds.display(this.nouin_id, "nouin_id");
  }

  public void displaySimple(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    // The boolean marks whether a separator follows the value; only the last field passes false.
    _ds.displaySimple(this.public_clientkey, true);
    _ds.displaySimple(this.nouin_id, false);
  }
}
