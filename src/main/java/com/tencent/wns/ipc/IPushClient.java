package com.tencent.wns.ipc;

import com.tencent.base.Global;
import com.tencent.wns.data.Const;

/**
 * What the app process listens to for pushes and timer events from the service.
 */
public interface IPushClient {
    /**
     * The Intent action "wns.push.to.&lt;package&gt;". It is not a compile-time constant: it reads
     * Global.getPackageName() when this interface is first initialized, so Global must be ready by
     * then.
     */
    String PUSH_ACTION = String.format(Const.Push.ActionFormat, Global.getPackageName());
}
