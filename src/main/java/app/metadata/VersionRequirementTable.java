package app.metadata;

import java.util.List;

import kotlin.collections.CollectionsKt;

import ma.v_2;
import ma.w_2;

/**
 * Holds a requirement list; instances come only from Companion.create or the shared EMPTY table.
 */
public final class VersionRequirementTable {

    public static final Factory Companion;
    
    private static final VersionRequirementTable EMPTY;

    private final List<v_2> requirements;

    public static final class Factory {

        private Factory() {
        }

        public final VersionRequirementTable create(w_2 requirementTable) {
            VersionRequirementTable table;
            // A count of zero returns the shared EMPTY instance instead of a new table.
            if (requirementTable.w() == 0) {

                table = getEmpty();
            } else {

                List<v_2> list = requirementTable.getRequirementList();

                table = new VersionRequirementTable(list);
            }
            return table;
        }

        public final VersionRequirementTable getEmpty() {
            return VersionRequirementTable.getEmpty();
        }
    }

    public static final VersionRequirementTable getEmpty() {
        return EMPTY;
    }

    static {
        // EMPTY and Companion are each assigned once, during class initialization.
        VersionRequirementTable versionRequirementTable = new VersionRequirementTable(CollectionsKt.emptyList());

        Companion = new VersionRequirementTable.Factory();
        EMPTY = versionRequirementTable;
    }

    private VersionRequirementTable(List<v_2> list) {
        this.requirements = list;
    }

}
