package com.calvodex.appgateway.shared.utils;

import java.util.function.Predicate;

public class Validators {

    public static final Predicate<String> isEmptyString = value -> null == value || value.trim().isEmpty();

    public static final Predicate<String> isNonEmptyString = isEmptyString.negate();
}
