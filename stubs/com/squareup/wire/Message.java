// Stand-in for the framework's fork of Wire's Message: the base of the app's *PB messages (no wire codec; toString reads the @ProtoField fields).
package com.squareup.wire;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Message {

    public enum Datatype {
        MESSAGE, STRING, BOOL
    }

    public enum Label {
        OPTIONAL, REPEATED
    }

    /** Cached hash of the subclasses; 0 means not computed. */
    protected transient int hashCode = 0;

    protected Message() {
    }

    protected Message(Message message) {
    }

    protected static <T> List<T> copyOf(List<T> source) {
        return source == null ? null : new ArrayList<T>(source);
    }

    protected static <T> List<T> immutableCopyOf(List<T> source) {
        return source == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(source));
    }

    protected static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** Lists the non-null @ProtoField fields in tag order; never throws. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        try {
            List<Field> fields = new ArrayList<Field>();
            for (Class<?> c = getClass(); c != Message.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(ProtoField.class)) {
                        fields.add(f);
                    }
                }
            }
            Collections.sort(fields, (x, y) -> Integer.compare(x.getAnnotation(ProtoField.class).tag(),
                    y.getAnnotation(ProtoField.class).tag()));
            String sep = "";
            for (Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(this);
                if (value != null) {
                    sb.append(sep).append(f.getName()).append('=').append(value);
                    sep = ", ";
                }
            }
        } catch (Throwable t) {
            sb.append("?");
        }
        return sb.append('}').toString();
    }
}
