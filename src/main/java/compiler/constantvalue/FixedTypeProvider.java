/*
 * One-argument function that ignores which module it is given, after checking that the module is
 * non-null, and returns the type captured at construction; ArrayValue passes it to its superclass.
 */
package compiler.constantvalue;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

final class FixedTypeProvider extends Lambda<KotlinType> implements Function1<ModuleDescriptor, KotlinType> {
    final KotlinType $type;

    FixedTypeProvider(KotlinType type) {
        // 1 is the arity passed to Lambda.
        super(1);
        this.$type = type;
    }

    @Override
    public final KotlinType invoke(ModuleDescriptor it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return this.$type;
    }
}
