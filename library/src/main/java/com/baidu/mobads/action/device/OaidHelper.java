/*
 * Gets the OAID through MdidSdkHelper and passes it to one OaidCallback. The constructor checks
 * the CPU ABI and loads the native library only on non-x86 devices, setting archSupported, which
 * later decides whether onSupport reads the supplier at all. start calls initSdk, which loads a
 * certificate from assets once per instance, sets a global timeout and initialises the SDK with
 * this object as the listener. For the codes it logs as failures, initSdk calls onSupport itself
 * with a fresh IdSupplierImpl, so the callback still runs; for the sync and async codes it calls
 * nothing.
 */
package com.baidu.mobads.action.device;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class OaidHelper implements IIdentifierListener {
    /**
     * Set only when InitCert succeeds; it stays false after a failure, so a later initSdk call
     * tries the certificate again.
     */
    private boolean certInitialized = false;
    /**
     * When false, onSupport never touches the supplier and the callback gets a null OAID.
     */
    private boolean archSupported = false;
    public boolean debugMode = false;

    public interface OaidCallback {
        void onResult(String oaid);
    }

    private final OaidCallback callback;

    public OaidHelper(OaidCallback callback) {
        checkArch("msaoaidsec");

        // 验证 SDK 版本
        if (archSupported) {
            // A mismatch is only logged; construction goes on.
            if (MdidSdkHelper.SDK_VERSION_CODE != 20240726) {
                AdLogger.warn("SDK version not match. sdk version：" + MdidSdkHelper.SDK_VERSION_CODE + ", helper version：" + 20240726);
            }
        }

        this.callback = callback;
    }

    private void initSdk(Context context, boolean isLoadConfig, boolean isUseSafe, boolean isSaveCertFile) {
        // 初始化证书
        if (!certInitialized) {
            try {
                // The file name is DeviceInfo.getPackageName() plus ".cert.pem", read from assets. A
                // missing file gives "" from loadPemFromAssets.
                String certPath = DeviceInfo.getPackageName() + ".cert.pem";
                AdLogger.info("certPath：" + certPath);
                // Only Error is caught here, for example a failed native link; on failure
                // certInitialized stays false and just a warning follows.
                certInitialized = MdidSdkHelper.InitCert(context, loadPemFromAssets(context, certPath));
            } catch (Error error) {
                error.printStackTrace();
            }
            if (!certInitialized) {
                AdLogger.warn("getDeviceIds: cert init failed");
            }
        }

        // 设置全局超时时间
        try {
            // 5000 ms, passed as a long.
            MdidSdkHelper.setGlobalTimeout(5000L);
        } catch (Error error) {
            error.printStackTrace();
        }

        // 初始化SDK
        int errCode = 0;
        try {
            errCode = MdidSdkHelper.InitSdk(context, debugMode, isLoadConfig, isUseSafe, isSaveCertFile, this);
        } catch (Error error) {
            error.printStackTrace();
            // handled as a failed SDK call, so the callback still gets a result
            errCode = 1008615;
        }

        // 处理状态码和自定义业务
        IdSupplier idSupplier = new IdSupplierImpl();
        // Codes 1008616, 1008612, 1008613, 1008611 and 1008615 all call onSupport at once, so the
        // callback fires with no id from the SDK; 1008614, 1008610 and unknown codes only log.
        if (errCode == 1008616) {
            AdLogger.warn("cert not init or check not pass");
            onSupport(idSupplier);
        }
        else if (errCode == 1008612) {
            AdLogger.warn("device not supported");
            onSupport(idSupplier);
        }
        else if (errCode == 1008613) {
            AdLogger.warn("failed to load config file");
            onSupport(idSupplier);
        }
        else if (errCode == 1008611) {
            AdLogger.warn("manufacturer not supported");
            onSupport(idSupplier);
        }
        else if (errCode == 1008615) {
            AdLogger.warn("sdk call error");
            onSupport(idSupplier);
        }
        else if (errCode == 1008614) {
            AdLogger.info("result delay (async)");
        }
        else if (errCode == 1008610) {
            AdLogger.info("result ok (sync)");
        }
        else {
            AdLogger.warn("getDeviceIds: unknown code: " + errCode);
        }
    }

    /**
     * Reads the asset line by line and adds '\n' after each line, so non-empty output always ends
     * with a newline; an IOException gives "".
     */
    public static String loadPemFromAssets(Context context, String name) {
        try {
            InputStream is = context.getAssets().open(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            AdLogger.error("loadPemFromAssetFile failed");
            return "";
        }
    }

    public void start(Context context) {
        // Passes isLoadConfig true and both isUseSafe and isSaveCertFile false.
        initSdk(context, true, false, false);
    }

    @Override
    public void onSupport(IdSupplier idSupplier) {
        // 回调接口
        if (callback == null) {
            AdLogger.warn("onSupport: callbackListener is null");
            return;
        }

        String oaid = null;

        // 获取ID
        if (idSupplier == null) {
            // A null supplier still produces onResult(null), so callers always hear back.
            callback.onResult(oaid);
            AdLogger.warn("onSupport: supplier is null");
            return;
        }

        boolean isSupport = false;
        boolean isLimit = false;

        // 通过Supplier访问OAID
        if (archSupported) {
            isSupport = idSupplier.isSupported();
            isLimit = idSupplier.isLimited();
            oaid = idSupplier.getOAID();
        }

        // 返回结果
        String ids = "support: " + (isSupport ? "true" : "false") + "\n" +
                "limit: " + (isLimit ? "true" : "false") + "\n" +
                "Is arch Support: " + (archSupported ? "true" : "false") + "\n" +
                "OAID: " + oaid;
        AdLogger.info("onSupport: ids: \n" + ids);

        callback.onResult(oaid);
    }

    public String checkArch(String msaLibName) {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            // Reads the ro.product.cpu.abi system property through the hidden SystemProperties
            // class, with "" as the default.
            String abi = (String) method.invoke(clazz, "ro.product.cpu.abi", "");
            if (abi.contains("x86")) {
                archSupported = false;
            } else {
                archSupported = true;
                System.loadLibrary(msaLibName);
            }

        } catch (Throwable e) {
            // ignore
        }

        // The returned text only reports the result; the constructor ignores it and relies on
        // archSupported.
        if (!archSupported) {
            return "Arch: x86";
        }
        return "Arch: Not x86";
    }
}
