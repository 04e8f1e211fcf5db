package com.adventnet.persistence.tool;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.Properties;

/**
 * Does the patch tool's part for one migration hook: builds the Properties the tool hands to a
 * hook, then calls the hook's install and, after it, its revert.
 * <pre>
 * java -Dserver.home=DIR com.adventnet.persistence.tool.PatchHookRunner HOOK [key=value ...]
 * </pre>
 * HOOK is a class name (com.adventnet.persistence.HOOK when it has no package). The properties are
 * home (the server home, default the system property server.home or "."), patchversion ("1.0"),
 * context ("default") and mode ("false", no window); key=value arguments add or replace them.
 * Prints each call's result (1 success, 9 failure, 5 halt) and exits with 0 when both gave 1.
 */
public class PatchHookRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PatchHookRunner HOOK [key=value ...]");
            System.exit(2);
        }
        String className = args[0].contains(".") ? args[0] : "com.adventnet.persistence." + args[0];
        Properties props = new Properties();
        props.setProperty("home", new File(System.getProperty("server.home", ".")).getAbsolutePath());
        props.setProperty("patchversion", "1.0");
        props.setProperty("context", "default");
        props.setProperty("mode", "false");
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 1) {
                System.err.println("not key=value: " + args[i]);
                System.exit(2);
            }
            props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        System.setProperty("server.home", props.getProperty("home"));
        PrePostProcessInterface hook = (PrePostProcessInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        int installed = hook.install(props);
        System.out.println(className + " install: " + installed + (installed == 1 ? "" : " (" + hook.getErrorMsg() + ")"));
        int reverted = hook.revert(props);
        System.out.println(className + " revert: " + reverted + (reverted == 1 ? "" : " (" + hook.getErrorMsg() + ")"));
        System.exit(installed == 1 && reverted == 1 ? 0 : 1);
    }
}
