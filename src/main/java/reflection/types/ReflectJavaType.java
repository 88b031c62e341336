/*
 * Base for reflected Java types. Equality, hashing and toString all delegate to the subclass's
 * underlying java.lang.reflect.Type, so two wrappers of the same Type are equal. Companion.create
 * chooses the wrapper: primitive classes, then arrays (generic or Class), then wildcards, with
 * everything else becoming a classifier type. findAnnotation scans getAnnotations linearly and
 * compares each annotation's class id, as an FqName, to the requested name.
 */
package reflection.types;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Iterator;

import reflection.model.JavaAnnotation;
import reflection.model.JavaType;
import reflection.name.ClassId;
import reflection.name.FqName;

public abstract class ReflectJavaType implements JavaType {
    public static final Companion Companion = new Companion(null);

    // Returns the first annotation whose class id matches the given name, or null.
    @Override
    public JavaAnnotation findAnnotation(FqName fqName) {
        Intrinsics.checkNotNullParameter(fqName, "fqName");
        Iterator<?> iterator = ((Iterable<?>) getAnnotations()).iterator();
        while (iterator.hasNext()) {
            JavaAnnotation annotation = (JavaAnnotation) iterator.next();
            ClassId classId = annotation.getClassId();
            // An annotation without a class id yields null here and can never match, because
            // fqName was checked non-null above.
            if (Intrinsics.areEqual(classId != null ? classId.toFqName() : null, fqName)) {
                return annotation;
            }
        }
        return null;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ReflectJavaType) && Intrinsics.areEqual(getReflectType(), ((ReflectJavaType) obj).getReflectType());
    }

    public int hashCode() {
        return getReflectType().hashCode();
    }

    public String toString() {
        return getClass().getName() + ": " + getReflectType();
    }

    protected abstract Type getReflectType();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ReflectJavaType create(Type type) {
            Intrinsics.checkNotNullParameter(type, "type");
            // Primitive classes are tested first, so int.class becomes a primitive type rather
            // than a classifier.
            if ((type instanceof Class) && ((Class) type).isPrimitive()) {
                return new ReflectPrimitiveType((Class) type);
            }
            // The conditional yields the Class itself only for array classes, so both
            // String[].class and a generic T[] reach ReflectArrayType.
            if ((type instanceof GenericArrayType) || (((type instanceof Class) && ((Class) type).isArray()) ? (Class) type : null) != null) {
                return new ReflectArrayType(type);
            }
            if (type instanceof WildcardType) {
                return new ReflectWildcardType((WildcardType) type);
            }
            // Parameterized types and plain non-array, non-primitive classes end up here.
            return new ReflectClassifierType(type);
        }
    }
}
