package app.descriptors;

import d9.q_2;

import ib.o0_2;

import ra.b_2;

public interface TypeMapper {
  o0_2 transform(b_2 classId, o0_2 computedType);

  /**
   * Returns computedType unchanged. classId is only checked.
   */
  final class IdentityTypeMapper implements TypeMapper {

    private IdentityTypeMapper() {
    }

    public static final IdentityTypeMapper INSTANCE = new IdentityTypeMapper();

    @Override
    public o0_2 transform(b_2 classId, o0_2 computedType) {
      q_2.e(classId, "classId");
      q_2.e(computedType, "computedType");
      return computedType;
    }
  }
}
