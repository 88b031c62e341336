package task;

import java.io.File;

import app.backup.space.CloudStorageHolder;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

/**
 * Downloads the contacts file with the given id as addressbook.vcf into the given folder and
 * delivers the path of the written file.
 */
public class VcfDownloadTask extends UseCase<VcfDownloadTask.Params, String> {

    /**
     * key is the id of the contacts file, filePath the folder it is written to.
     */
    public static class Params {
        private final String key;
        private final String filePath;

        public Params(String key, String filePath) {
            this.key = key;
            this.filePath = filePath;
        }
    }

    private final CloudStorageHolder storageClient;

    public VcfDownloadTask(UseCaseRunner useCaseRunner, CloudStorageHolder storageClient) {
        super(useCaseRunner);
        this.storageClient = storageClient;
    }

    @Override
    protected void compute(Callback<String> callback, Params params) {
        File vcfFile = new File(params.filePath, "addressbook.vcf");
        try {
            storageClient.downloadObject(vcfFile.getPath(), params.key);
            callback.onResult(vcfFile.getPath());
        } catch (BoxObjectException e) {
            callback.onError(e);
        }
    }
}
