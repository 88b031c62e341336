package compiler.constantvalue;

import ib.o0_2;

import s9.g0_2;

import d9.q_2;

public final class StringValue extends ConstantValue<String> {
    public StringValue(String value) {
        super(value);
        // The value is checked after the super call, so the constructor has already run when the
        // check fails.
        q_2.e(value, "value");
    }

    @Override
    public o0_2 getType(g0_2 module) {
        q_2.e(module, "module");
        o0_2 stringType = module.u().W();
        q_2.d(stringType, "module.builtIns.stringType");
        return stringType;
    }

    @Override
    public String toString() {
        // The value is wrapped in double quotes as is: abc renders as "abc".
        return "\"" + ((String) getValue()) + "\"";
    }
}
