package compiler.constantvalue;

import ib.g0_2;
import ib.o0_2;

import d9.q_2;

public final class UIntValue extends UnsignedValue<Integer> {
    public UIntValue(int value) {
        super(value);
    }

    @Override
    public g0_2 getType(s9.g0_2 module) {
        o0_2 simpleType;
        q_2.e(module, "module");
        s9.e_2 findClass = s9.x_2.a(module, p9.k_2.a_2.B0);
        // If the class is not found, an error type named "UInt" is returned, so callers always get
        // a non-null type.
        if (findClass != null) {
            simpleType = findClass.x();
        } else {
            simpleType = null;
        }
        return simpleType == null ? kb.k_2.d(kb.j_2.NOT_FOUND_UNSIGNED_TYPE, "UInt") : simpleType;
    }

    @Override
    public String toString() {
        // Signed int text: 0xFFFFFFFF prints as "-1.toUInt()".
        return getValue().intValue() + ".toUInt()";
    }
}
