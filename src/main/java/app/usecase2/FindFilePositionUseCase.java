/*
 * Loads all media files in SHOOTING_TIME_DESC order and finds the index of the one whose uniqId
 * equals the requested id. The full list and that index are returned together, so the index refers
 * into the returned list.
 */
package app.usecase2;

import android.text.TextUtils;

import app.executor.UseCase;
import app.executor.UseCaseRunner;

import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.SortOrder;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;

public class FindFilePositionUseCase extends UseCase<String, FindFilePositionUseCase.FilePositionResult> {

    private BoxMediaFileDaoDelegate mediaFileRepository;

    public FindFilePositionUseCase(UseCaseRunner useCaseRunner, BoxMediaFileDaoDelegate mediaFileDao) {
        super(useCaseRunner);
        mediaFileRepository = mediaFileDao;
    }

    @Override
    protected void compute(Callback<FilePositionResult> callback, String param) {
        List<BoxMediaFile> files = mediaFileRepository.getMediaFiles(SortOrder.SHOOTING_TIME_DESC);
        // Position stays -1 when no file matches. TextUtils.equals treats two nulls as equal, so a
        // null param matches the first file whose uniqId is null.
        int position = -1;
        int i = 0;
        for (BoxMediaFile f : files) {
            if (TextUtils.equals(param, f.getUniqId())) {
                position = i;
                break;
            }
            i++;
        }

        callback.onResult(new FilePositionResult(files, position));
    }

    public static class FilePositionResult {
        public final List<BoxMediaFile> files;
        public final int position;

        public FilePositionResult(List<BoxMediaFile> files, int position) {
            this.files = files;
            this.position = position;
        }
    }
}
