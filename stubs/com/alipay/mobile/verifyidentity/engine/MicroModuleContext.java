// Stand-in for the verify-identity SDK's module context: the running modules, their results back to the flow,
// and a progress dialog on the framework's top activity.
package com.alipay.mobile.verifyidentity.engine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.verifyidentity.data.ModuleExecuteResult;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MicroModuleContext {
    private static final MicroModuleContext INSTANCE = new MicroModuleContext();

    private final Map<String, MicroModule> modules = new ConcurrentHashMap<String, MicroModule>();
    private ProgressDialog progressDialog;

    public static MicroModuleContext getInstance() {
        return INSTANCE;
    }

    MicroModule register(VerifyFlow flow, String token, String moduleName) {
        MicroModule module = new MicroModule(UUID.randomUUID().toString(), flow, flow.verifyId, token, moduleName);
        modules.put(module.id, module);
        return module;
    }

    /** The module a screen was started for (by its "moduleId" extra), or an already finished one. */
    public MicroModule attach(Activity screen, String moduleId) {
        MicroModule module = moduleId == null ? null : modules.get(moduleId);
        if (module == null) {
            module = new MicroModule(null, null, null, null, null);
            module.finished = true;
            screen.finish();
        }
        module.screen = new WeakReference<Activity>(screen);
        return module;
    }

    public void notifyAndFinishModule(String verifyId, String token, String moduleName, final ModuleExecuteResult result) {
        for (final MicroModule module : modules.values()) {
            if (module.getVerifyId().equals(verifyId) && module.getModuleName().equals(moduleName) && finish(module)) {
                module.flow.onModuleResult(result);
            }
        }
    }

    void finishModules(VerifyFlow flow) {
        for (MicroModule module : modules.values()) {
            if (module.flow == flow) {
                finish(module);
            }
        }
    }

    private synchronized boolean finish(final MicroModule module) {
        modules.remove(module.id);
        if (module.finished) {
            return false;
        }
        module.finished = true;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity screen = module.screen == null ? null : module.screen.get();
                if (screen != null && !screen.isFinishing()) {
                    screen.finish();
                }
            }
        });
        return true;
    }

    public void showProgressDialog(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = LauncherApplicationAgent.getInstance().getMicroApplicationContext().getTopActivity().get();
                if (activity == null || activity.isFinishing() || (progressDialog != null && progressDialog.isShowing())) {
                    return;
                }
                progressDialog = ProgressDialog.show(activity, null, msg, true, false);
            }
        });
    }

    public void dismissProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (RuntimeException e) {
                        // its activity is already gone
                    }
                    progressDialog = null;
                }
            }
        });
    }

    static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
