/*
 * Exposes a record component, held as a plain Object, as a reflected member. RecordComponentLoader
 * resolves the accessor and the type on each call. NoSuchMethodError is thrown when the loader
 * returns null. Varargs is always false.
 */
package reflection.types;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import reflection.model.JavaType;
import reflection.model.RecordComponent;

public final class RecordComponentProperty extends ReflectMember implements RecordComponent {
    private final Object recordComponent;

    public RecordComponentProperty(Object recordComponent) {
        Intrinsics.checkNotNullParameter(recordComponent, "recordComponent");
        this.recordComponent = recordComponent;
    }

    @Override
    public boolean isVarargs() {
        return false;
    }

    @Override
    public Member getMember() {
        Method method = RecordComponentLoader.INSTANCE.loadGetAccessor(this.recordComponent);
        if (method == null) {
            throw new NoSuchMethodError("Can't find `getAccessor` method");
        }
        return method;
    }

    @Override
    public JavaType getType() {
        Class<?> cls = RecordComponentLoader.INSTANCE.loadGetType(this.recordComponent);
        if (cls != null) {
            return new ReflectClassifierType(cls);
        }
        throw new NoSuchMethodError("Can't find `getType` method");
    }
}
