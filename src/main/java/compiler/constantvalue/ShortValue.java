/*
 * Short constant typed as the module's built-in Short and printed as Kotlin source.
 */
package compiler.constantvalue;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.resolve.constants.IntegerValueConstant;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;

public final class ShortValue extends IntegerValueConstant<Short> {
    public ShortValue(short value) {
        super(value);
    }

    @Override
    public SimpleType getType(ModuleDescriptor module) {
        Intrinsics.checkNotNullParameter(module, "module");
        // The module's built-ins supply the type; a null result fails on the next line.
        SimpleType shortType = module.getBuiltIns().getShortType();
        Intrinsics.checkNotNullExpressionValue(shortType, "module.builtIns.shortType");
        return shortType;
    }

    @Override
    public String toString() {
        // The value is widened to int first, so -3 prints as -3.toShort().
        return getValue().intValue() + ".toShort()";
    }
}
