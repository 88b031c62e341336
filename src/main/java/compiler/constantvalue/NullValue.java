package compiler.constantvalue;

import ib.o0_2;

import s9.g0_2;

import d9.q_2;

public final class NullValue extends ConstantValue<Void> {
    public NullValue() {
        super(null);
    }

    @Override
    public o0_2 getType(g0_2 module) {
        // The type is looked up from the module passed in on every call, not cached.
        q_2.e(module, "module");
        o0_2 nullableNothingType = module.u().J();
        q_2.d(nullableNothingType, "module.builtIns.nullableNothingType");
        return nullableNothingType;
    }
}
