/*
 * Registration request of three strings, username, nickname and logoid, under tags 0, 1 and 2.
 * Each field has a getter and a setter. writeTo skips any null string, and readFrom reads all
 * three tags as optional. display prints each value with its name, and displaySimple prints the
 * values with separators between them.
 */
package LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class WnsCmdRegisterGidReq extends JceStruct implements Cloneable
{
  public String username = "";
  public String nickname = "";
  public String logoid = "";

  public String className() {
    return "LANRITIX.WnsCmdRegisterGidReq";
  }

  public String fullClassName() {
    return "LANRITIX.WnsCmdRegisterGidReq";
  }

  public WnsCmdRegisterGidReq() {
  }

  public WnsCmdRegisterGidReq(String username, String nickname, String logoid) {
    this.username = username;
    this.nickname = nickname;
    this.logoid = logoid;
  }

  public String getUsername() {
    return this.username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getNickname() {
    return this.nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public String getLogoid() {
    return this.logoid;
  }

  public void setLogoid(String logoid) {
    this.logoid = logoid;
  }

  public boolean equals(java.lang.Object o) {
    if(null != o) {
      WnsCmdRegisterGidReq t = (WnsCmdRegisterGidReq)o;
      // All three strings must match through JceUtil.equals for the result to be true; a null
      // argument returns false.
      return (JceUtil.equals(this.username, t.username)) && (JceUtil.equals(this.nickname, t.nickname)) && (JceUtil.equals(this.logoid, t.logoid));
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
      assert (false);
    }return o;
  }

  /**
   * A null string is left out of the output rather than written, so the reader sees that tag as
   * absent.
   */
  public void writeTo(JceOutputStream _os) {
    if (null != this.username)
      _os.write(this.username, 0);
    if (null != this.nickname)
      _os.write(this.nickname, 1);
    if (null != this.logoid)
      _os.write(this.logoid, 2);
  }

  public void readFrom(JceInputStream _is) {
    // The tags are optional, so a stream lacking one of them does not fail. The tag numbers must
    // stay in step with writeTo.
    this.username = _is.readString(0, false);
    this.nickname = _is.readString(1, false);
    this.logoid = _is.readString(2, false);
  }

  public void display(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    _ds.display(this.username, "username");
    _ds.display(this.nickname, "nickname");
    _ds.display(this.logoid, "logoid");
  }

  public void displaySimple(StringBuilder _os, int _level) {
    JceDisplayer _ds = new JceDisplayer(_os, _level);
    // Only the last field passes false, so no separator trails logoid.
    _ds.displaySimple(this.username, true);
    _ds.displaySimple(this.nickname, true);
    _ds.displaySimple(this.logoid, false);
  }
}
