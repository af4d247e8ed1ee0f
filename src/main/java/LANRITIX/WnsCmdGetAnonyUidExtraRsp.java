/*
 * Response holding one optional byte array under tag 0. writeTo skips the array when it is null,
 * and readFrom reads it back without requiring it.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdGetAnonyUidExtraRsp extends JceStruct
{
  public byte[] public_serverkey = null;
  static byte[] cache_public_serverkey;

  public WnsCmdGetAnonyUidExtraRsp()
  {
  }

  public WnsCmdGetAnonyUidExtraRsp(byte[] public_serverkey)
  {
    this.public_serverkey = public_serverkey;
  }

  public void writeTo(JceOutputStream _os)
  {
    if (this.public_serverkey != null)
      _os.write(this.public_serverkey, 0);
  }

  public void readFrom(JceInputStream _is)
  {
    // Lazily creates the shared one-element prototype on the first read. It only steers the stream
    // to the byte-array read.
    if (cache_public_serverkey == null)
    {
      cache_public_serverkey = new byte[1];
      byte zero = 0;
      cache_public_serverkey[zero] = zero;
    }
    this.public_serverkey = _is.read(cache_public_serverkey, 0, false);
  }
}
