// Stand-in for the EspTouch library: one provisioning run.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Blocks until expectResultCount devices answered or, for a count of -1, until the timeout.
     * Returns null when the reply port can't be opened, else a list that is never empty.
     */
    List<IEsptouchResult> executeForResults(int expectResultCount);

    /** Stops a running executeForResults at once and frees its port. */
    void interrupt();
}
