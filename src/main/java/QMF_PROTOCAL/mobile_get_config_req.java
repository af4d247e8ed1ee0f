package QMF_PROTOCAL;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Config request (wns.getconfig body, heartbeat Extra "conf_info_req"): appid, scene and the cookies
 * of the last config at tags 0 to 2; null cookies are left out.
 */
public final class mobile_get_config_req extends JceStruct {
    public int appid = 0;
    public int scene = 0;
    public String cookies = "";

    public mobile_get_config_req() {
    }

    public mobile_get_config_req(int appid, int scene, String cookies) {
        this.appid = appid;
        this.scene = scene;
        this.cookies = cookies;
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.appid, 0);
        _os.write(this.scene, 1);
        if (this.cookies != null) {
            _os.write(this.cookies, 2);
        }
    }

    public void readFrom(JceInputStream _is) {
        this.appid = _is.read(this.appid, 0, false);
        this.scene = _is.read(this.scene, 1, false);
        this.cookies = _is.readString(2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.appid, "appid");
        _ds.display(this.scene, "scene");
        _ds.display(this.cookies, "cookies");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.appid, true);
        _ds.displaySimple(this.scene, true);
        _ds.displaySimple(this.cookies, false);
    }
}
