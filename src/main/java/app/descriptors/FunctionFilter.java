/*
 * Decides whether a function declared in a class descriptor counts as available. The interface has
 * one method and two stateless singleton implementations: one drops functions carrying the
 * platform-dependent annotation, the other keeps everything. Both fail fast through Kotlin's null
 * checks on either argument before deciding.
 */
package app.descriptors;

import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilterKt;

public interface FunctionFilter {
  boolean isFunctionAvailable(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor);

  /**
   * Rejects a function whose annotations hold the platform-dependent annotation. The
   * class descriptor is only checked, never used.
   */
  final class ExcludingFilter implements FunctionFilter {

    /**
     * The private constructor leaves INSTANCE as the only object of this class.
     */
    private ExcludingFilter() {
    }

    public static final ExcludingFilter INSTANCE = new ExcludingFilter();

    @Override
    public boolean isFunctionAvailable(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
      // checkNotNullParameter throws on a null argument, so a null class descriptor fails here
      // even though the result does not depend on it.
      Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
      Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");
      // hasAnnotation looks up the annotation by its fully qualified name, and a function without
      // that annotation is reported as available.
      return !functionDescriptor.getAnnotations().hasAnnotation(PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME());
    }
  }

  /**
   * Accepts every function once both arguments pass the null checks.
   */
  final class AcceptAllFilter implements FunctionFilter {
    public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

    private AcceptAllFilter() {
    }

    @Override
    public boolean isFunctionAvailable(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
      Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
      Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");

      return true;
    }
  }
}
