/*
 * Loads the OAuth2 provider list once, when the class initializes, from the JSON file named by the
 * gateway configuration. It then schedules a recurring task, with three times EXPIRY_TIME as its
 * period, that purges expired OAuth sessions from every provider. If the file is missing or cannot
 * be read, instance stays null and getProvider returns null for any name.
 */
package com.privitra.gateway.oauth2;

import com.google.gson.Gson;
import com.privitra.TempFileCleaner;
import com.privitra.gateway.Config;
import com.privitra.tools.file.FileTool;
import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Providers {
    public Provider[] providers;
    private static transient Providers instance;
    private static final transient Logger logger = Logger.getLogger(Providers.class.getName());

    static {
        String fileName = Config.getInstance().getOauth2File();
        File file = new File(fileName);
        if (file.exists()) {
            Gson gson = new Gson();
            try {
                String content = FileTool.toString(file, "utf-8");
                // the file holds client secrets, so only its name is logged
                logger.info("Loading OAuth2 providers from " + fileName);
                instance = gson.fromJson(content, Providers.class);

                PeriodTask tc = TempFileCleaner.scheduleCleanup();
                tc.addTask(new TaskInterface() {
                    @Override
                    public final void execute() {
                        if (instance.providers!=null) {
                            for (Provider p: instance.providers) {
                                p.clean();
                            }
                        }
                    }
                }, 3*Provider.EXPIRY_TIME);
            }
            catch(IOException ex) {
                // A read failure is only logged, which leaves instance null and schedules no
                // cleanup task.
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    public static Providers getInstance() {
        return instance;
    }

    /**
     * Matches names ignoring case and returns the first hit, so later entries with a duplicate
     * name are never reached; name must not be null.
     */
    public static Provider getProvider(String name) {
        if (instance!=null && instance.providers!=null) {
            for (Provider p: instance.providers) {
                if (name.equalsIgnoreCase(p.name)) {
                    return p;
                }
            }
        }
        return null;
    }
}
