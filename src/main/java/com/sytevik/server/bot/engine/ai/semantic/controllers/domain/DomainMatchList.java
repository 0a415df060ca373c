/*
 * Collects DomainMatch objects through the package-private add. sort must run before get, so that
 * index 0 is the best match.
 */
package com.sytevik.server.bot.engine.ai.semantic.controllers.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The domain matches of a text, best first: more matched words first, then matches with
 * parameters, then file order.
 */
public class DomainMatchList {

    private final List<DomainMatch> _list;

    DomainMatchList() {
        _list = new ArrayList<>();
    }

    public boolean isEmpty() {
        return _list.isEmpty();
    }

    public DomainMatch get(final int index) {
        return _list.get(index);
    }

    void add(final DomainMatch match) {
        _list.add(match);
    }

    /**
     * For scores 2 without parameters, 3, and 2 with parameters, the order becomes 3, then 2 with
     * parameters, then 2 without, because false sorts before true.
     */
    void sort() {
        // stable sort: equal matches keep their order
        _list.sort(Comparator.comparingInt(DomainMatch::score).reversed()
                .thenComparing(match -> !match.hasMatchParams()));
    }

}
