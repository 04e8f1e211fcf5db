package com.calvodex.appgateway.shared.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class Helpers {

    public static class Strings {

        public static String append(Object... parts) {
            StringBuilder builder = new StringBuilder();
            for (Object part : parts) {
                builder.append(part);
            }
            return builder.toString();
        }

        public static String build(Collection<?> values, String separator) {
            return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
        }

        /**
         * "a, b,,c" gives [a, b, c].
         */
        public static String[] splitCSVString(String csv) {
            return Arrays.stream(csv.split(",")).map(String::trim).filter(value -> !value.isEmpty()).toArray(String[]::new);
        }
    }
}
