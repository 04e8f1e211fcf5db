package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's Criteria: a comparison of a column with a value (or another column,
 * a sub-query, a list), joined with and/or. Comparators as the callers use them: 0 equal, 1 not
 * equal, 2 like ('*' is the wildcard), 3 not like, 4 greater or equal, 5 greater, 6 less or equal,
 * 7 less, 8 in, 9 not in. Values go to SQL as parameters.
 */
public class Criteria {
    public static final int EQUAL = 0, NOT_EQUAL = 1, LIKE = 2, NOT_LIKE = 3, GREATER_EQUAL = 4, GREATER_THAN = 5,
            LESS_EQUAL = 6, LESS_THAN = 7, IN = 8, NOT_IN = 9;

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left, right;
    private String op;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String op, Criteria right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    public Criteria and(Criteria c) {
        return c == null ? this : new Criteria(this, "AND", c);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria c) {
        return c == null ? this : new Criteria(this, "OR", c);
    }

    public Column getColumn() {
        return column != null ? column : left.getColumn();
    }

    /** SQL text of the condition; values are added to params. */
    public String toSQL(List<Object> params) {
        if (op != null) {
            return "(" + left.toSQL(params) + " " + op + " " + right.toSQL(params) + ")";
        }
        String col = caseSensitive ? column.toSQL() : "LOWER(" + column.toSQL() + ")";
        if (value instanceof DerivedColumn) {
            String sub = ((DerivedColumn) value).toSQL(params);
            return col + (comparator == NOT_IN ? " NOT IN " : comparator == IN ? " IN " : " = ") + sub;
        }
        if (value instanceof Column) {
            return col + " " + sign() + " " + ((Column) value).toSQL();
        }
        if (comparator == IN || comparator == NOT_IN) {
            List<Object> values = toList(value);
            StringBuilder sb = new StringBuilder(col).append(comparator == IN ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(caseSensitive ? "?" : "LOWER(?)");
                params.add(values.get(i));
            }
            return values.isEmpty() ? (comparator == IN ? "1 = 0" : "1 = 1") : sb.append(")").toString();
        }
        if (value == null) {
            return col + (comparator == NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
        }
        if (comparator == LIKE || comparator == NOT_LIKE) {
            params.add(value.toString().replace('*', '%'));
            return col + (comparator == LIKE ? " LIKE " : " NOT LIKE ") + (caseSensitive ? "?" : "LOWER(?)");
        }
        params.add(value);
        return col + " " + sign() + " " + (caseSensitive ? "?" : "LOWER(?)");
    }

    private String sign() {
        switch (comparator) {
            case NOT_EQUAL: return "<>";
            case GREATER_EQUAL: return ">=";
            case GREATER_THAN: return ">";
            case LESS_EQUAL: return "<=";
            case LESS_THAN: return "<";
            default: return "=";
        }
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return Arrays.asList(value);
    }

    /** Whether a row's values (column name, any case, to value) match; used on rows held in memory. */
    public boolean matches(Map<String, Object> row) {
        if (op != null) {
            return "AND".equals(op) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object v = row.get(column.getColumnName());
        Object other = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
        switch (comparator) {
            case IN:
            case NOT_IN:
                boolean found = false;
                for (Object o : toList(other)) {
                    found |= same(v, o);
                }
                return found == (comparator == IN);
            case LIKE:
            case NOT_LIKE:
                boolean m = v != null && other != null && like(v.toString(), other.toString());
                return m == (comparator == LIKE);
            case NOT_EQUAL:
                return !same(v, other);
            case EQUAL:
                return same(v, other);
            default:
                if (v == null || other == null) {
                    return false;
                }
                int cmp = Double.compare(Double.parseDouble(v.toString()), Double.parseDouble(other.toString()));
                return comparator == GREATER_EQUAL ? cmp >= 0 : comparator == GREATER_THAN ? cmp > 0
                        : comparator == LESS_EQUAL ? cmp <= 0 : cmp < 0;
        }
    }

    private boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    private boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '*' || ch == '%' ? ".*" : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return (caseSensitive ? text : text.toLowerCase()).matches(caseSensitive ? re.toString() : re.toString().toLowerCase());
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSQL(params) + " " + params;
    }
}
