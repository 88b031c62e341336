package app.generics;

import ib.g0_2;

import jb.e_2;

import s9.e1_2;

/**
 * Holds a type parameter and its in and out projections, all fixed at construction.
 */
final class CapturedTypeArgument {

    private final g0_2 inProjection;

    private final g0_2 outProjection;

    private final e1_2 typeParameter;

    public CapturedTypeArgument(e1_2 typeParameter, g0_2 inProjection, g0_2 outProjection) {
        this.typeParameter = typeParameter;
        this.inProjection = inProjection;
        this.outProjection = outProjection;
    }

    public final e1_2 getTypeParameter() {
        return this.typeParameter;
    }

    public final g0_2 getInProjection() {
        return this.inProjection;
    }

    public final g0_2 getOutProjection() {
        return this.outProjection;
    }

    /**
     * Passes the in projection first and the out projection second to e_2.a.b.
     */
    public final boolean hasSameProjections() {
        return e_2.a.b(this.inProjection, this.outProjection);
    }
}
