package sharedata

import android.content.Context
import app.repository.ShareDataRepository
import java.io.File

/**
 * Names the files as RestoreTaskImpl writes them: addressbook.vcf and addressbook_sjis.vcf in
 * cache/share_data.
 */
class ShareDataRepositoryImpl(context: Context) : ShareDataRepository {
    private val shareDir = File(context.applicationContext.cacheDir, "share_data")

    override fun vcfFile(): File = File(shareDir, "addressbook.vcf")

    override fun tempFile(): File = File(shareDir, "addressbook_sjis.vcf")
}
