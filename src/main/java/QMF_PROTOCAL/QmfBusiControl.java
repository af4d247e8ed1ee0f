package QMF_PROTOCAL;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Reply control put into Extra as "busiCompCtl": compFlag (tag 0) 0 = BusiBuff plain, 1 = zlib, 2 = gzip.
 * Lives in the root package QMF_PROTOCAL because UniAttribute finds it by class name.
 */
public final class QmfBusiControl extends JceStruct {
    public int compFlag = 0;

    public QmfBusiControl() {
    }

    public QmfBusiControl(int compFlag) {
        this.compFlag = compFlag;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.compFlag, 0);
    }

    public void readFrom(JceInputStream _is) {
        this.compFlag = _is.read(this.compFlag, 0, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.compFlag, "compFlag");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.compFlag, false);
    }
}
