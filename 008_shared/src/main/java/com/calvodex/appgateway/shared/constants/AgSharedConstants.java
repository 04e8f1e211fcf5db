package com.calvodex.appgateway.shared.constants;

public class AgSharedConstants {
    public static final Long LONG_ZERO = 0L;
}
