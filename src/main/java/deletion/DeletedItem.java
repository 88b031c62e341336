package deletion;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

/**
 * A file deleted on the detail screen together with its page index, so that undo can put the file
 * back at the same position.
 */
public class DeletedItem {

    public final int index;

    public final BoxMediaFile file;

    public DeletedItem(int index, BoxMediaFile file) {
        this.index = index;
        this.file = file;
    }
}
