/*
 * Runs an OaidHelper lookup on the thread running it, sending the result to OaidResultCallback. If
 * the start throws, it ends the OAID step itself.
 */
package com.baidu.mobads.action;

import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.OaidHelper;

class OaidTask implements Runnable{

    final ActionManager manager;
    OaidTask(ActionManager manager){
        this.manager = manager;
    }
    @Override
    public void run() {
        try {
            new OaidHelper(new OaidResultCallback(this)).start(this.manager.appContext);
        } catch (Exception e) {
            this.manager.setOaidStepDone(true);
            AdLogger.debug(e.getMessage());
        }
    }
}
