package com.elmevia.fragment;

/**
 * Stateless and shared as one instance. It ignores its input and returns fetchExamples.
 */
final class MoreDataFunction implements io.a.d.f {
    static final io.a.d.f instance = new MoreDataFunction();

    private MoreDataFunction() {
    }

    @Override
    public final Object a(Object obj) throws Exception {
        return MoreFragment.fetchExamples();
    }
}
