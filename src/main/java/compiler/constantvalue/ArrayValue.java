package compiler.constantvalue;

import ib.g0_2;

import java.util.List;

import d9.q_2;

public final class ArrayValue extends ProviderValue {
    private final g0_2 type;

    /**
     * The element type is fixed here and is handed to the provider, so the type is the same for
     * every module.
     */
    public ArrayValue(List<? extends ConstantValue<?>> value, g0_2 type) {
        super(value, new FixedTypeProvider(type));
        q_2.e(value, "value");
        q_2.e(type, "type");
        this.type = type;
    }

    public final g0_2 getType() {
        return this.type;
    }
}
