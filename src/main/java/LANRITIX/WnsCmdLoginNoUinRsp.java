/*
 * Response carrying an optional server key byte array and two numeric ids as a JCE struct, under
 * tags 0, 1 and 2. The key is written only when non-null, while both ids are always written.
 * readFrom reads all three as optional and passes the current id values as defaults. display and
 * displaySimple print the same three fields in tag order.
 */
package LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdLoginNoUinRsp extends JceStruct implements Cloneable
{
  public byte[] public_serverkey = null;
  public int uin_id = 0;
  public long uin_id_ex = 0L;
  static byte[] cache_public_serverkey;

  public String className()
  {
    return "LANRITIX.WnsCmdLoginNoUinRsp";
  }

  public String fullClassName()
  {
    return "LANRITIX.WnsCmdLoginNoUinRsp";
  }

  public WnsCmdLoginNoUinRsp()
  {
  }

  public WnsCmdLoginNoUinRsp(byte[] public_serverkey, int uin_id, long uin_id_ex) {
    this.public_serverkey = public_serverkey;
    this.uin_id = uin_id;
    this.uin_id_ex = uin_id_ex;
  }

  public boolean equals(java.lang.Object o) {
    if(null != o) {
      WnsCmdLoginNoUinRsp t = (WnsCmdLoginNoUinRsp)o;
      // Compares the three fields in tag order; a null argument yields false.
      return (JceUtil.equals(this.public_serverkey, t.public_serverkey)) && (JceUtil.equals(this.uin_id, t.uin_id)) && (JceUtil.equals(this.uin_id_ex, t.uin_id_ex));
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

  public Object clone() {
    Object o = null;
    try {
      o = super.clone();
    } catch (CloneNotSupportedException ex) {
      assert false;
    }
    return o;
  }

  public void writeTo(JceOutputStream _os) {
    if (null != this.public_serverkey)
      _os.write(this.public_serverkey, 0);
    _os.write(this.uin_id, 1);
    _os.write(this.uin_id_ex, 2);
  }

  public void readFrom(JceInputStream _is) {
    // Built once and shared by all instances; it only selects the byte-array read.
    if (null == cache_public_serverkey) {
      cache_public_serverkey = new byte[1];
      byte zero = 0;
      cache_public_serverkey[zero] = zero;
    }
    this.public_serverkey = _is.read(cache_public_serverkey, 0, false);
    // Passing the current field as the default keeps its value when tag 1 or 2 is absent, which is
    // zero on a fresh object.
    this.uin_id = _is.read(this.uin_id, 1, false);
    this.uin_id_ex = _is.read(this.uin_id_ex, 2, false);
  }

  public void display(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    _ds.display(this.public_serverkey, "public_serverkey");
    _ds.display(this.uin_id, "uin_id");
    _ds.display(this.uin_id_ex, "uin_id_ex");
  }

  public void displaySimple(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    _ds.displaySimple(this.public_serverkey, true);
    // Separator flags are true after each field except the last one, uin_id_ex.
    _ds.displaySimple(this.uin_id, true);
    _ds.displaySimple(this.uin_id_ex, false);
  }
}
