package app.metadata;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

/**
 * Read-only, index-addressed view of a type table's types; when a first nullable index is set,
 * entries from that index onward are rebuilt as nullable.
 */
public final class TypeTableView {

    private final List<ProtoBuf.Type> types;

    public TypeTableView(ProtoBuf.TypeTable typeTable) {
        List list;
        List originalTypes = typeTable.getTypeList();
        if (typeTable.hasFirstNullable()) {
            int firstNullable = typeTable.getFirstNullable();

            Iterable iterable = typeTable.getTypeList();

            ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));

            int index = 0;
            for (Object obj : iterable) {
                int nextIndex = index + 1;
                // The index goes negative only after an int wraparound, past Integer.MAX_VALUE
                // elements.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }

                ProtoBuf.Type type = (ProtoBuf.Type) obj;

                // every type from the first nullable index on is rebuilt as nullable
                arrayList.add(index >= firstNullable ? type.toBuilder().setNullable(true).build() : type);
                index = nextIndex;
            }
            list = arrayList;
        } else {
            // No copy is made here; the table's own list backs the view.
            list = originalTypes;
        }
        this.types = list;

    }

    public final ProtoBuf.Type getType(int i) {
        return this.types.get(i);
    }
}
