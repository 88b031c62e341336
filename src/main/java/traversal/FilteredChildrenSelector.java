/*
 * Neighbor function for DepthFirstSearch that passes each MemberDescriptor node, with the fixed
 * includeSelf flag, to DescriptorTraversal.getFilteredChildren.
 */
package traversal;

import descriptors.MemberDescriptor;
import graph.DepthFirstSearch;

class FilteredChildrenSelector implements DepthFirstSearch.Neighbors {
    private final boolean includeSelf;

    public FilteredChildrenSelector(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }

    @Override
    public Iterable getNeighbors(Object o) {
        return DescriptorTraversal.getFilteredChildren(this.includeSelf, (MemberDescriptor) o);
    }
}
