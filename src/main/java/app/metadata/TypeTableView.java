package app.metadata;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import ma.q_2;
import ma.t_2;

/**
 * Read-only, index-addressed view of a type table's types; when C() holds, entries from index y()
 * onward are rebuilt.
 */
public final class TypeTableView {

    private final List<q_2> types;

    public TypeTableView(t_2 typeTable) {
        List list;
        List originalTypes = typeTable.getTypeList();
        if (typeTable.C()) {
            int firstNullable = typeTable.y();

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

                q_2 type = (q_2) obj;

                // every type from the first nullable index on is rebuilt as nullable
                arrayList.add(index >= firstNullable ? type.c().K(true).build() : type);
                index = nextIndex;
            }
            list = arrayList;
        } else {
            // No copy is made here; the table's own list backs the view.
            list = originalTypes;
        }
        this.types = list;

    }

    public final q_2 getType(int i) {
        return this.types.get(i);
    }
}
