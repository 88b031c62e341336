/*
 * Holds defensive copies of a list of ids and a list of tags, so later changes to the caller's
 * lists do not reach this state.
 */
package jp.co.weltalin.android.yas.core;

import java.util.ArrayList;
import java.util.List;

class BufferState {

    List<Long> getIds() {
        return ids;
    }

    List<String> getTags() {
        return tags;
    }

    /**
     * If either list is null, both fields keep their initial empty lists and neither argument is
     * copied.
     */
    BufferState(List<Long> ids, List<String> tags) {
        if(ids == null || tags == null) {
            return;
        }
        copyIds(ids);
        copyTags(tags);
    }

    /**
     * Copies element by element into a new ArrayList, so null elements are kept as they are.
     */
    private void copyIds(List<Long> ids) {
        List<Long> newIds = new ArrayList<Long>();
        for (Long id : ids) {
            newIds.add(id);
        }
        this.ids = newIds;
    }

    private void copyTags(List<String> tags) {
        List<String> newTags= new ArrayList<String>();
        for (String tag : tags) {
            newTags.add(tag);
        }
        this.tags = newTags;
    }

    private List<Long> ids = new ArrayList<Long>();
    private List<String> tags = new ArrayList<String>();
}
