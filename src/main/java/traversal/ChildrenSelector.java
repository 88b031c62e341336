/*
 * Neighbor function for DepthFirstSearch that treats each node as a ParameterDescriptor and
 * returns its children from DescriptorTraversal.
 */
package traversal;

import descriptors.ParameterDescriptor;
import graph.DepthFirstSearch;

class ChildrenSelector implements DepthFirstSearch.Neighbors {
    public static final ChildrenSelector instance = new ChildrenSelector();

    @Override
    public Iterable getNeighbors(Object o) {
        return DescriptorTraversal.getChildren((ParameterDescriptor) o);
    }

    public ChildrenSelector() {
    }
}
