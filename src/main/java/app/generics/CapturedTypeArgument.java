/*
 * Records a type parameter together with the two types captured for its argument, an in projection
 * and an out projection. It can test whether the in projection is a subtype of the out projection
 * using the default Kotlin type checker.
 */
package app.generics;

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.checker.KotlinTypeChecker;

final class CapturedTypeArgument {

    private final KotlinType inProjection;

    private final KotlinType outProjection;

    private final TypeParameterDescriptor typeParameter;

    public CapturedTypeArgument(TypeParameterDescriptor typeParameter, KotlinType inProjection, KotlinType outProjection) {
        this.typeParameter = typeParameter;
        this.inProjection = inProjection;
        this.outProjection = outProjection;
    }

    public final TypeParameterDescriptor getTypeParameter() {
        return this.typeParameter;
    }

    public final KotlinType getInProjection() {
        return this.inProjection;
    }

    public final KotlinType getOutProjection() {
        return this.outProjection;
    }

    /**
     * Passes the in projection first and the out projection second to KotlinTypeChecker.DEFAULT.isSubtypeOf.
     */
    public final boolean hasSameProjections() {
        // The check runs in one direction only; the reverse subtype relation between the two
        // projections is not tested.
        return KotlinTypeChecker.DEFAULT.isSubtypeOf(this.inProjection, this.outProjection);
    }
}
