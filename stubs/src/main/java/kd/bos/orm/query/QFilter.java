/*
 * Stand-in for the host platform: a query condition, evaluated in memory on a DynamicObject. The
 * property is a path followed through references and entry rows (a condition on an entry field
 * holds when any row meets it). Nested conditions combine left to right: a.and(b).or(c) is
 * ((a and b) or c). An unset value compares as the default of the other side's kind (0, "", false),
 * and text ignores trailing blanks (a blank " " field equals "").
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /** Whether the object meets this condition and its nested ones. */
    public boolean test(DynamicObject obj) {
        // The platform's QFilter is turned into SQL and run by the database. This stub instead
        // evaluates it in memory on one loaded object, so text compares by Java string order and
        // like is case-sensitive, whatever the database would do.
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Whether the object meets every one of the filters (null filters are skipped). */
    public static boolean testAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        if (property == null) {
            return true;
        }
        List<Object> candidates = new ArrayList<>();
        collect(obj, property, candidates);
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object candidate : candidates) {
            if (compare(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** The values at the path: through references, and every row of an entry. */
    static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.containsProperty(path)) {
            out.add(obj.get(path));
            return;
        }
        if ("id".equals(path)) {
            out.add(obj.getPkValue());
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(null);
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object next = obj.get(head);
        if (next instanceof DynamicObjectCollection && ((DynamicObjectCollection) next).isEmpty()) {
            return;
        }
        if (next == null && "id".equals(rest)) {
            out.add(null);
            return;
        }
        collect(next, rest, out);
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual) || isZero(actual);
            case "is not null":
                return !(actual == null || "".equals(actual) || isZero(actual));
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object option : asList(value)) {
            if (same(actual, option)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        String text = actual == null ? "" : plain(actual).toString();
        String pattern = value == null ? "" : value.toString();
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static boolean isZero(Object actual) {
        Object plain = plain(actual);
        return plain instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(plain.toString())) == 0;
    }

    /** The values of an "in" list: a collection, an array or one value. */
    public static List<Object> asList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** Equality across kinds: numbers by value, dates by time, booleans against 1/0 and text. */
    public static boolean same(Object a, Object b) {
        return order(a, b) == 0;
    }

    /** Order across kinds, as the database would compare the two values. */
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        Object sample = a == null ? b : a;
        // Here a null side takes the other side's default, so null = '' holds and so does null !=
        // 'x'. In plain SQL, either comparison with NULL is unknown and matches no row.
        if (a == null) {
            a = defaultOf(sample);
        }
        if (b == null) {
            b = defaultOf(sample);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            if (da == null || db == null) {
                return da == db ? 0 : (da == null ? -1 : 1);
            }
            return da.compareTo(db);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        // text compares as the database's padded text does: trailing blanks don't count
        return a.toString().stripTrailing().compareTo(b.toString().stripTrailing());
    }

    private static Object defaultOf(Object sample) {
        if (sample instanceof Number) {
            return 0L;
        }
        if (sample instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (sample instanceof Date) {
            return new Date(0L);
        }
        return "";
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            String text = value.toString().trim();
            return new BigDecimal(text.isEmpty() ? "0" : text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
