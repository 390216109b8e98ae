/*
 * Handles an OaidHelper result for an OaidTask. A non-empty OAID is stored on the task's
 * ActionManager with status 1 and in PrefStore as Base64. The OAID step is then always ended so
 * held starts can go out.
 */
package com.baidu.mobads.action;

import android.text.TextUtils;

import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.CommonUtils;
import com.baidu.mobads.action.device.OaidHelper;
import com.baidu.mobads.action.device.PrefStore;

class OaidResultCallback implements OaidHelper.OaidCallback{
    final OaidTask task;
    OaidResultCallback(OaidTask task){
        this.task = task;
    }

    @Override
    public void onResult(String oaid) {
        // An empty result keeps any OAID restored earlier from PrefStore.
        if(!TextUtils.isEmpty(oaid)){
            this.task.manager.oaid = oaid;
            this.task.manager.oaidStatus = 1;
            PrefStore.setOaid(this.task.manager.appContext, CommonUtils.encodeBase64(this.task.manager.oaid.getBytes()));
            PrefStore.setOaidSource(this.task.manager.appContext,this.task.manager.oaidStatus);
        }
        AdLogger.error("init 用于后台查询，设备OAID的值：" + (TextUtils.isEmpty(oaid)? "null" : oaid));
        this.task.manager.setOaidStepDone(true);
    }
}
