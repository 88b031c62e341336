/*
 * Array constant whose type is fixed when it is created. The list of constants goes to the library
 * superclass together with a FixedTypeProvider, so the type it reports is the same for every
 * module, and getType returns that same type directly.
 */
package compiler.constantvalue;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import java.util.List;

public final class ArrayValue extends kotlin.reflect.jvm.internal.impl.resolve.constants.ArrayValue {
    private final KotlinType type;

    public ArrayValue(List<? extends ConstantValue<?>> value, KotlinType type) {
        super(value, new FixedTypeProvider(type));
        // These null checks run only after the superclass constructor has received the arguments.
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
    }

    public final KotlinType getType() {
        return this.type;
    }
}
