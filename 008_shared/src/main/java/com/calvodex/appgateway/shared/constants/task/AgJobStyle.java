package com.calvodex.appgateway.shared.constants.task;

public enum AgJobStyle {
    ONE_TO_ONE,
    MANY_TO_MANY
}
