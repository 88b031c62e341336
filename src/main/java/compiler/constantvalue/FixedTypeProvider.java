package compiler.constantvalue;

import ib.g0_2;

import c9.l_2;
import d9.q_2;
import d9.s_2;

final class FixedTypeProvider extends s_2<g0_2> implements l_2<s9.g0_2, g0_2> {
    final g0_2 $type;

    FixedTypeProvider(g0_2 type) {
        super(1);
        this.$type = type;
    }

    /**
     * The module argument is only checked; the type given at construction is always returned.
     */
    @Override
    public final g0_2 j(s9.g0_2 it) {
        q_2.e(it, "it");
        return this.$type;
    }
}
