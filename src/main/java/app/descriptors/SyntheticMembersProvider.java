package app.descriptors;

import d9.q_2;

import ib.g0_2;

import java.util.Collection;

import app.collections.o_2;

import ra.f_2;

import s9.d_2;
import s9.e_2;
import s9.y0_2;

/**
 * Supplies extra constructors, functions, function names and supertypes for a class descriptor.
 */
public interface SyntheticMembersProvider {
  Collection<d_2> getConstructors(e_2 clazz);

  Collection<y0_2> getFunctions(f_2 name, e_2 clazz);

  Collection<f_2> getFunctionNames(e_2 clazz);

  Collection<g0_2> getSupertypes(e_2 clazz);

  /**
   * Singleton that adds nothing. Each method only checks its arguments with q_2.e and returns
   * o_2.i().
   */
  final class EmptyMembersProvider implements SyntheticMembersProvider {

    private EmptyMembersProvider() {
    }

    public static final EmptyMembersProvider INSTANCE = new EmptyMembersProvider();

    @Override
    public Collection<f_2> getFunctionNames(e_2 classDescriptor) {
      q_2.e(classDescriptor, "classDescriptor");
      return o_2.i();
    }

    @Override
    public Collection<g0_2> getSupertypes(e_2 classDescriptor) {
      q_2.e(classDescriptor, "classDescriptor");
      return o_2.i();
    }

    @Override
    public Collection<y0_2> getFunctions(f_2 name, e_2 classDescriptor) {
      q_2.e(name, "name");
      q_2.e(classDescriptor, "classDescriptor");
      return o_2.i();
    }

    @Override
    public Collection<d_2> getConstructors(e_2 classDescriptor) {
      q_2.e(classDescriptor, "classDescriptor");
      return o_2.i();
    }
  }
}
