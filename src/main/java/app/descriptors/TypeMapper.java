/*
 * Hook that may replace the type computed for a class id. The nested identity singleton returns
 * the computed type unchanged once Kotlin's null checks on both arguments pass.
 */
package app.descriptors;

import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;

public interface TypeMapper {
  SimpleType transform(ClassId classId, SimpleType computedType);

  final class IdentityTypeMapper implements TypeMapper {

    private IdentityTypeMapper() {
    }

    public static final IdentityTypeMapper INSTANCE = new IdentityTypeMapper();

    @Override
    public SimpleType transform(ClassId classId, SimpleType computedType) {
      Intrinsics.checkNotNullParameter(classId, "classId");
      Intrinsics.checkNotNullParameter(computedType, "computedType");
      return computedType;
    }
  }
}
