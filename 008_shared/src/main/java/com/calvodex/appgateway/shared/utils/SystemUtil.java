package com.calvodex.appgateway.shared.utils;

public class SystemUtil {

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
