package compiler.constantvalue;

import ib.o0_2;

import s9.g0_2;

import d9.q_2;

/**
 * Long constant; its value never changes after construction.
 */
public final class LongValue extends NumericValue<Long> {
    public LongValue(long value) {
        super(value);
    }

    @Override
    public o0_2 getType(g0_2 module) {
        q_2.e(module, "module");
        o0_2 longType = module.u().F();
        q_2.d(longType, "module.builtIns.longType");
        return longType;
    }

    @Override
    public String toString() {
        // Example: 42L renders as "42.toLong()".
        return getValue().longValue() + ".toLong()";
    }
}
