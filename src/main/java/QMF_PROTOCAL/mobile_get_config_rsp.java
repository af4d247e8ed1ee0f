package QMF_PROTOCAL;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;

/**
 * Config reply: configs (tag 0) maps each section ("WNSSettting", "WNSServerList", ...) to a UniAttribute
 * blob of String values; cookies (tag 1) go back in the next request; flag (tag 2) holds the scene bits
 * that suppress those cookies.
 */
public final class mobile_get_config_rsp extends JceStruct {
    public Map<String, byte[]> configs = null;
    public String cookies = "";
    public int flag = 0;
    static Map<String, byte[]> cache_configs = new HashMap<String, byte[]>();

    /**
     * Type templates for the reader, shared by all instances and filled once here.
     */
    static {
        cache_configs.put("", new byte[1]);
    }

    public mobile_get_config_rsp() {
    }

    public mobile_get_config_rsp(Map<String, byte[]> configs, String cookies, int flag) {
        this.configs = configs;
        this.cookies = cookies;
        this.flag = flag;
    }

    public void writeTo(JceOutputStream _os) {
        if (this.configs != null) {
            _os.write(this.configs, 0);
        }
        if (this.cookies != null) {
            _os.write(this.cookies, 1);
        }
        _os.write(this.flag, 2);
    }

    @SuppressWarnings("unchecked")
    public void readFrom(JceInputStream _is) {
        this.configs = (Map<String, byte[]>) _is.read(cache_configs, 0, false);
        this.cookies = _is.readString(1, false);
        this.flag = _is.read(this.flag, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.configs, "configs");
        _ds.display(this.cookies, "cookies");
        _ds.display(this.flag, "flag");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.configs, true);
        _ds.displaySimple(this.cookies, true);
        _ds.displaySimple(this.flag, false);
    }
}
