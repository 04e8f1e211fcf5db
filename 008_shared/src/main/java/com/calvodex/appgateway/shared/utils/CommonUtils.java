package com.calvodex.appgateway.shared.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class CommonUtils {

    /**
     * The program runs from a folder inside its home (e.g. bin), so the home is the parent of the
     * working folder; conf, data and logs sit in it.
     */
    public static final Supplier<String> getCurrentFileParentPath = () -> {
        try {
            return new File(".").getCanonicalFile().getParent();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    };

    public static final Predicate<String> isEmptyString = Validators.isEmptyString;

    public static final Predicate<Object> isNonEmptyObj = value -> null != value && !String.valueOf(value).trim().isEmpty();

    /**
     * Fills {0}, {1}... of the pattern with the arguments.
     */
    public static String formatString(String pattern, Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }
}
