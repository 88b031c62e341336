/*
 * Defines a factory for package view descriptors. A nested holder exposes one shared
 * ModuleCapability key, reachable through the interface constant a. A nested singleton
 * implementation answers each call by building a new LazyPackageViewDescriptorImpl from the given
 * module, name and storage manager.
 */
package app.descriptor;

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleCapability;
import kotlin.reflect.jvm.internal.impl.descriptors.PackageViewDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.LazyPackageViewDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.ModuleDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

/**
 * Creates package view descriptors.
 */
public interface PackageViewDescriptorFactory {

    /**
     * Holds the shared key for this factory type.
     */
    final class a_2 {
        static final a_2 a = new a_2();
        /**
         * Created once per class load, so every caller of a() gets the same key instance.
         */
        private static final ModuleCapability<PackageViewDescriptorFactory> b = new ModuleCapability<>("PackageViewDescriptorFactory");

        private a_2() {
        }

        public final ModuleCapability<PackageViewDescriptorFactory> a() {
            return b;
        }
    }

    a_2 a = a_2.a;

    PackageViewDescriptor a(ModuleDescriptorImpl module, FqName fqName, StorageManager storageManager);

    /**
     * Default implementation.
     */
    final class b_2 implements PackageViewDescriptorFactory {
        /**
         * The only instance, since the constructor below is private.
         */
        public static final PackageViewDescriptorFactory.b_2 b = new PackageViewDescriptorFactory.b_2();

        private b_2() {
        }

        @Override
        public PackageViewDescriptor a(ModuleDescriptorImpl module, FqName fqName, StorageManager storageManager) {
            // A new descriptor is returned on each call; nothing is cached here.
            return new LazyPackageViewDescriptorImpl(module, fqName, storageManager);
        }
    }
}
