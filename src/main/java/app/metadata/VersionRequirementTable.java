/*
 * Wraps the list of version requirements from a protobuf requirement table. Instances come only
 * through the Companion factory, since the constructor is private. A table with zero requirements
 * maps to one shared empty instance built in the static initializer. Any other table wraps the
 * protobuf's requirement list.
 */
package app.metadata;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

public final class VersionRequirementTable {

    public static final Factory Companion;
    
    private static final VersionRequirementTable EMPTY;

    private final List<ProtoBuf.VersionRequirement> requirements;

    public static final class Factory {

        private Factory() {
        }

        public final VersionRequirementTable create(ProtoBuf.VersionRequirementTable requirementTable) {
            VersionRequirementTable table;
            // Checking the count first means every empty input shares the EMPTY instance rather
            // than allocating a new wrapper.
            if (requirementTable.getRequirementCount() == 0) {

                table = getEmpty();
            } else {

                List<ProtoBuf.VersionRequirement> list = requirementTable.getRequirementList();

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
        VersionRequirementTable versionRequirementTable = new VersionRequirementTable(CollectionsKt.emptyList());

        Companion = new VersionRequirementTable.Factory();
        EMPTY = versionRequirementTable;
    }

    private VersionRequirementTable(List<ProtoBuf.VersionRequirement> list) {
        this.requirements = list;
    }

}
