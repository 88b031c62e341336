package app.descriptor;

import sync.n_2;
import ra.c_2;
import s9.f0_2;
import s9.p0_2;

/**
 * Creates package view descriptors.
 */
public interface PackageViewDescriptorFactory {

    /**
     * Holds the shared key for this factory type.
     */
    final class a_2 {
        /**
         * Created eagerly; the private constructor keeps this the only instance.
         */
        static final a_2 a = new a_2();
        private static final f0_2<PackageViewDescriptorFactory> b = new f0_2<>("PackageViewDescriptorFactory");

        private a_2() {
        }

        public final f0_2<PackageViewDescriptorFactory> a() {
            return b;
        }
    }

    /**
     * Interface fields are implicitly public static final, so every implementation shares this
     * holder.
     */
    a_2 a = a_2.a;

    p0_2 a(x_2 module, c_2 fqName, n_2 storageManager);

    /**
     * Default implementation.
     */
    final class b_2 implements PackageViewDescriptorFactory {
        /**
         * Stateless, so one shared instance serves all callers.
         */
        public static final PackageViewDescriptorFactory.b_2 b = new PackageViewDescriptorFactory.b_2();

        private b_2() {
        }

        @Override
        public p0_2 a(x_2 module, c_2 fqName, n_2 storageManager) {
            // Builds a new object on every call; nothing is cached.
            return new r_2(module, fqName, storageManager);
        }
    }
}
