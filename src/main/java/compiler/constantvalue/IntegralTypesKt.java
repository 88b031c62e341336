/*
 * Returns the module's built-in Int, Long, Byte and Short types as a four-entry list, in that
 * order.
 */
package compiler.constantvalue;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import java.util.Collection;

public final class IntegralTypesKt {
    public static final Collection<KotlinType> getIntegralTypes(ModuleDescriptor $this$integralTypes) {
        // A null module throws here, before any built-in type is looked up.
        Intrinsics.checkNotNullParameter($this$integralTypes, "<this>");
        return CollectionsKt.listOf(new SimpleType[]{$this$integralTypes.getBuiltIns().getIntType(), $this$integralTypes.getBuiltIns().getLongType(), $this$integralTypes.getBuiltIns().getByteType(), $this$integralTypes.getBuiltIns().getShortType()});
    }
}
