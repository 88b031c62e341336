/*
 * Builds the two account-data stores from a Context: a LoginAccountRepository as the primary store
 * and a ShareDataRepositoryImpl as the secondary, each created new per call.
 */
package app.backup.model

import android.content.Context
import app.login4.LoginAccountRepository
import app.repository.AccountRepository
import app.repository.ShareDataRepository
import sharedata.ShareDataRepositoryImpl

object StorageFactories {
    @JvmStatic
    fun createPrimaryStore(context: Context): AccountRepository = LoginAccountRepository(context)

    @JvmStatic
    fun createSecondaryStore(context: Context): ShareDataRepository = ShareDataRepositoryImpl(context)
}
