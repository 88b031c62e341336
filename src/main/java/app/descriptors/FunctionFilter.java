package app.descriptors;

import d9.q_2;

import s9.e_2;
import s9.y0_2;

/**
 * Decides whether a function is offered for a class.
 */
public interface FunctionFilter {
  boolean isFunctionAvailable(e_2 classDescriptor, y0_2 functionDescriptor);

  /**
   * Rejects a function when its o() matches ExcludedFqNames.getExcludedFqName() through d(). The
   * class descriptor is only checked, never used.
   */
  final class ExcludingFilter implements FunctionFilter {

    private ExcludingFilter() {
    }

    public static final ExcludingFilter INSTANCE = new ExcludingFilter();

    @Override
    public boolean isFunctionAvailable(e_2 classDescriptor, y0_2 functionDescriptor) {
      q_2.e(classDescriptor, "classDescriptor");
      q_2.e(functionDescriptor, "functionDescriptor");
      return !functionDescriptor.o().d(ExcludedFqNames.getExcludedFqName());
    }
  }

  /**
   * Accepts every function once both arguments pass q_2.e.
   */
  final class AcceptAllFilter implements FunctionFilter {
    public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

    private AcceptAllFilter() {
    }

    @Override
    public boolean isFunctionAvailable(e_2 classDescriptor, y0_2 functionDescriptor) {
      q_2.e(classDescriptor, "classDescriptor");
      q_2.e(functionDescriptor, "functionDescriptor");

      return true;
    }
  }
}
