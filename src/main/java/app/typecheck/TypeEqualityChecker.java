/*
 * Binds a relaxed-mode flag and two s9.a_2 contexts once, then answers each a(lhs, rhs) call by
 * passing them with both g1_2 values to TypeCheckingProcedure.areEqual.
 */
package app.typecheck;

import ib.g1_2;

class TypeEqualityChecker implements jb.e_2.a_2 {
  private final boolean relaxedMode;
  private final s9.a_2 leftContext;
  private final s9.a_2 rightContext;

  public TypeEqualityChecker(boolean relaxedMode, s9.a_2 leftContext,
      s9.a_2 rightContext) {
    this.relaxedMode = relaxedMode;
    this.leftContext = leftContext;
    this.rightContext = rightContext;
  }

  @Override
  public boolean a(g1_2 lhs, g1_2 rhs) {
    return TypeCheckingProcedure.areEqual(this.relaxedMode, this.leftContext, this.rightContext,
        lhs, rhs);
  }
}
