package kd.scmc.sm.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query conditions that all must hold, for the load and exists services.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    /**
     * Adds the condition "prop op value", e.g. add("id", "in", ids).
     */
    public QFBuilder add(String prop, String op, Object value) {
        filters.add(new QFilter(prop, op, value));
        return this;
    }

    /** Removes every condition, so the builder can be reused. */
    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
