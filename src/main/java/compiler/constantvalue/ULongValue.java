/*
 * Unsigned long constant. The value is kept as a signed long, and its type is looked up by name
 * across the module and its dependencies. If that class is absent, getType returns an error type
 * instead of null, and toString prints the value as Kotlin source.
 */
package compiler.constantvalue;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.FindClassInModuleKt;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.resolve.constants.UnsignedValueConstant;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.reflect.jvm.internal.impl.types.error.ErrorTypeKind;
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils;

public final class ULongValue extends UnsignedValueConstant<Long> {
    public ULongValue(long value) {
        super(value);
    }

    @Override
    public KotlinType getType(ModuleDescriptor module) {
        SimpleType simpleType;
        Intrinsics.checkNotNullParameter(module, "module");
        // Searches the module and its dependencies for the standard ULong class; a null result
        // means the class is not available there.
        ClassDescriptor findClass = FindClassInModuleKt.findClassAcrossModuleDependencies(module, StandardNames.FqNames.uLong);
        if (findClass != null) {
            simpleType = findClass.getDefaultType();
        } else {
            simpleType = null;
        }
        // Never returns null: a missing class yields an error type of kind NOT_FOUND_UNSIGNED_TYPE
        // labelled ULong.
        return simpleType == null ? ErrorUtils.createErrorType(ErrorTypeKind.NOT_FOUND_UNSIGNED_TYPE, "ULong") : simpleType;
    }

    @Override
    public String toString() {
        // The signed long is printed as it is, so a stored -1 prints as -1.toULong().
        return getValue().longValue() + ".toULong()";
    }
}
