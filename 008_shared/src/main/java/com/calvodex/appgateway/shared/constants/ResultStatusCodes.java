package com.calvodex.appgateway.shared.constants;

public class ResultStatusCodes {
    public static final Long SUCCESS_OUTPUT = 200L;
    public static final Long INVALID_OUTPUT = 400L;
}
