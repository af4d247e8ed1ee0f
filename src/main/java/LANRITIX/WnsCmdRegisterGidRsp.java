/*
 * Registration response made of an int isRegister (tag 0) and a string gid (tag 1), with getters,
 * setters and JCE read, write and display methods. isRegister starts at -1 and is always written;
 * gid is written only when non-null.
 */
package LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdRegisterGidRsp extends JceStruct implements Cloneable
{
  /**
   * -1 is the starting value of a fresh object, and readFrom passes it as the default when tag 0
   * is missing.
   */
  public int isRegister = -1;
  public String gid = "";

  public String className() {
    return "LANRITIX.WnsCmdRegisterGidRsp";
  }

  public String fullClassName() {
    return "LANRITIX.WnsCmdRegisterGidRsp";
  }

  public WnsCmdRegisterGidRsp() {
  }

  public WnsCmdRegisterGidRsp(int isRegister, String gid) {
    this.isRegister = isRegister;
    this.gid = gid;
  }

  public int getIsRegister() {
    return this.isRegister;
  }

  public void setIsRegister(int isRegister) {
    this.isRegister = isRegister;
  }

  public String getGid() {
    return this.gid;
  }

  public void setGid(String gid) {
    this.gid = gid;
  }

  public boolean equals(java.lang.Object o) {
    if(null != o) {
      WnsCmdRegisterGidRsp t = (WnsCmdRegisterGidRsp)o;
      // Equality needs both isRegister and gid to match; a null argument returns false.
      return (JceUtil.equals(this.isRegister, t.isRegister)) && (JceUtil.equals(this.gid, t.gid));
    }
    return false;
  }

  public int hashCode()
  {
    try
    {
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
      assert (false);
    }return o;
  }

  public void writeTo(JceOutputStream _os) {
    _os.write(this.isRegister, 0);
    if (null != this.gid)
      _os.write(this.gid, 1);
  }

  public void readFrom(JceInputStream _is) {
    // Both tags are read as optional, so missing fields raise no error; tag 0 falls back to the
    // current isRegister.
    this.isRegister = _is.read(this.isRegister, 0, false);
    this.gid = _is.readString(1, false);
  }

  public void display(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    _ds.display(this.isRegister, "isRegister");
    _ds.display(this.gid, "gid");
  }

  public void displaySimple(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    // true adds a separator after isRegister; gid, the last field, passes false.
    _ds.displaySimple(this.isRegister, true);
    _ds.displaySimple(this.gid, false);
  }
}
