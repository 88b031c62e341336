/*
 * String constant typed as the module's built-in String; the value must be non-null and prints
 * inside double quotes.
 */
package compiler.constantvalue;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;

public final class StringValue extends ConstantValue<String> {
    public StringValue(String value) {
        super(value);
        // A null value throws here, after the superclass has already received it.
        Intrinsics.checkNotNullParameter(value, "value");
    }

    @Override
    public SimpleType getType(ModuleDescriptor module) {
        Intrinsics.checkNotNullParameter(module, "module");
        SimpleType stringType = module.getBuiltIns().getStringType();
        Intrinsics.checkNotNullExpressionValue(stringType, "module.builtIns.stringType");
        return stringType;
    }

    @Override
    public String toString() {
        // Quotes are added around the text as it is, e.g. abc prints as "abc".
        return "\"" + ((String) getValue()) + "\"";
    }
}
