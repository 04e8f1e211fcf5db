package com.adventnet.persistence.tool;

import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.Properties;

/**
 * Does the patch tool's part for one migration hook: builds the Properties the tool hands to a
 * hook, sets up the tool's context from them (UpdateManagerUtil.init), then calls the hook's
 * install and, after it, its revert (or only the one step named).
 * <pre>
 * cd SERVER_HOME; java com.adventnet.persistence.tool.PatchHookRunner HOOK [install|revert] [key=value ...]
 * </pre>
 * HOOK is a class name (com.adventnet.persistence.HOOK when it has no package). Like the patch tool,
 * it runs in the server home. The properties are home (the server home, default the system
 * property server.home or "."), patchversion ("1.0"), context ("default") and mode ("false", no
 * window); key=value arguments add or replace them. Prints each call's result (1 success, 9
 * failure, 5 halt) and exits with 0 when each call gave 1.
 */
public class PatchHookRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PatchHookRunner HOOK [install|revert] [key=value ...]");
            System.exit(2);
        }
        String className = args[0].contains(".") ? args[0] : "com.adventnet.persistence." + args[0];
        String step = args.length > 1 && args[1].matches("install|revert") ? args[1] : null;
        Properties props = new Properties();
        props.setProperty("home", new File(System.getProperty("server.home", ".")).getAbsoluteFile().toPath().normalize().toString());
        props.setProperty("patchversion", "1.0");
        props.setProperty("context", "default");
        props.setProperty("mode", "false");
        for (int i = step == null ? 1 : 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 1) {
                System.err.println("not key=value: " + args[i]);
                System.exit(2);
            }
            props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        UpdateManagerUtil.init(props);
        PrePostProcessInterface hook = (PrePostProcessInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        boolean ok = true;
        if (!"revert".equals(step)) {
            int installed = hook.install(props);
            System.out.println(className + " install: " + installed + (installed == 1 ? "" : " (" + hook.getErrorMsg() + ")"));
            ok = installed == 1;
        }
        if (!"install".equals(step)) {
            int reverted = hook.revert(props);
            System.out.println(className + " revert: " + reverted + (reverted == 1 ? "" : " (" + hook.getErrorMsg() + ")"));
            ok &= reverted == 1;
        }
        System.exit(ok ? 0 : 1);
    }
}
