/*
 * Declares queries for extra members of a class descriptor: its constructors, its functions under
 * a given name, the names of such functions, and its supertypes. Each query returns a collection.
 * The nested implementation is a stateless singleton, so one shared INSTANCE can serve every
 * caller.
 */
package app.descriptors;

import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface SyntheticMembersProvider {
  Collection<ClassConstructorDescriptor> getConstructors(ClassDescriptor clazz);

  Collection<SimpleFunctionDescriptor> getFunctions(Name name, ClassDescriptor clazz);

  Collection<Name> getFunctionNames(ClassDescriptor clazz);

  Collection<KotlinType> getSupertypes(ClassDescriptor clazz);

  /**
   * Singleton that adds nothing. Each method only checks its arguments for null and returns
   * an empty list.
   */
  final class EmptyMembersProvider implements SyntheticMembersProvider {

    /**
     * The private constructor keeps INSTANCE as the only object of this class.
     */
    private EmptyMembersProvider() {
    }

    public static final EmptyMembersProvider INSTANCE = new EmptyMembersProvider();

    @Override
    public Collection<Name> getFunctionNames(ClassDescriptor classDescriptor) {
      Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
      // CollectionsKt.emptyList returns Kotlin's shared immutable empty list, so callers must not
      // try to add to any result from this provider.
      return CollectionsKt.emptyList();
    }

    @Override
    public Collection<KotlinType> getSupertypes(ClassDescriptor classDescriptor) {
      Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
      return CollectionsKt.emptyList();
    }

    @Override
    public Collection<SimpleFunctionDescriptor> getFunctions(Name name, ClassDescriptor classDescriptor) {
      // Both arguments are checked even though neither affects the result; a null name throws
      // before the class descriptor is examined.
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
      return CollectionsKt.emptyList();
    }

    @Override
    public Collection<ClassConstructorDescriptor> getConstructors(ClassDescriptor classDescriptor) {
      Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
      return CollectionsKt.emptyList();
    }
  }
}
