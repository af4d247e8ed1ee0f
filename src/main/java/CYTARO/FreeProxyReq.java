/*
 * Carries a proxied request as a JCE struct: writeTo emits the fields in tag order 0 through 7,
 * and readFrom reads them back by the same tags. Tags 0 to 5 are required when reading. The two
 * byte arrays at tags 6 and 7 are optional and are written only when non-null.
 */
package CYTARO;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class FreeProxyReq extends JceStruct
{
  public int appid = 0;

  public long wid = 0L;

  public String uid = "";

  public String cmd = "";

  public int isp = 0;

  public String msg = "";

  public byte[] buf = null;

  public byte[] ex_buf = null;

  /**
   * One-element arrays passed to read so that the stream takes its byte-array path for tags 6 and
   * 7. The static block sets their single element to zero.
   */
  static byte[] cache_buf = new byte[1];

  static byte[] cache_ex_buf = new byte[1];

  public FreeProxyReq()
  {
  }

  public FreeProxyReq(int appid, long wid, String uid, String cmd, int isp, String msg, byte[] buf, byte[] ex_buf)
  {
    this.appid = appid;
    this.wid = wid;
    this.uid = uid;
    this.cmd = cmd;
    this.isp = isp;
    this.msg = msg;
    this.buf = buf;
    this.ex_buf = ex_buf;
  }

  public void writeTo(JceOutputStream _os)
  {
    _os.write(this.appid, 0);
    _os.write(this.wid, 1);
    _os.write(this.uid, 2);
    _os.write(this.cmd, 3);
    _os.write(this.isp, 4);
    _os.write(this.msg, 5);
    if (this.buf != null)
      _os.write(this.buf, 6);
    if (this.ex_buf != null)
      _os.write(this.ex_buf, 7);
  }

  public void readFrom(JceInputStream _is)
  {
    this.appid = _is.read(this.appid, 0, true);
    this.wid = _is.read(this.wid, 1, true);
    this.uid = _is.readString(2, true);
    this.cmd = _is.readString(3, true);
    this.isp = _is.read(this.isp, 4, true);
    this.msg = _is.readString(5, true);
    this.buf = _is.read(cache_buf, 6, false);
    this.ex_buf = _is.read(cache_ex_buf, 7, false);
  }

  static
  {
    cache_buf[0] = 0;
    cache_ex_buf[0] = 0;
  }
}
