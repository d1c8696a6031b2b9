/*
 * Stateless Rx mapping function, shared through one static instance, that ignores its input and
 * returns MoreFragment.fetchExamples().
 */
package com.elmevia.fragment;

final class MoreDataFunction implements io.reactivex.functions.Function<Object, Object> {
    static final io.reactivex.functions.Function<Object, Object> instance = new MoreDataFunction();

    private MoreDataFunction() {
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        return MoreFragment.fetchExamples();
    }
}
