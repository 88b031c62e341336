package compiler.constantvalue;

import ib.o0_2;

import s9.g0_2;

import d9.q_2;

public final class ShortValue extends NumericValue<Short> {
    public ShortValue(short value) {
        super(value);
    }

    @Override
    public o0_2 getType(g0_2 module) {
        q_2.e(module, "module");
        o0_2 shortType = module.u().T();
        q_2.d(shortType, "module.builtIns.shortType");
        return shortType;
    }

    @Override
    public String toString() {
        // The short is widened to int for printing, so (short) -5 renders as "-5.toShort()".
        return getValue().intValue() + ".toShort()";
    }
}
