package compiler.constantvalue;

import ib.o0_2;

import java.util.Collection;

import d9.q_2;
import s9.g0_2;

public final class IntegralTypesKt {
    /**
     * The result holds four types in a fixed order and includes the long and short types.
     */
    public static final Collection<ib.g0_2> getIntegralTypes(g0_2 $this$integralTypes) {
        q_2.e($this$integralTypes, "<this>");
        return r8.o_2.l(new o0_2[]{$this$integralTypes.u().D(), $this$integralTypes.u().F(), $this$integralTypes.u().t(), $this$integralTypes.u().T()});
    }
}
