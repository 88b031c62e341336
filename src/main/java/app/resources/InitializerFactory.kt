/*
 * Implements ViewModelProvider.Factory by scanning the registered Initializer entries for the
 * requested class and running the matching lambda with the given extras.
 */
package app.resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * 登録された初期化処理から ViewModel を作成する Factory.
 */
class InitializerFactory(vararg initializers: Initializer<*>) : ViewModelProvider.Factory {

    private val initializers = initializers

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null
        // 同じクラスの初期化処理が複数ある場合は後から登録されたものが使われる
        for (entry in initializers) {
            // Every matching lambda runs, and each result overwrites the previous one; with no
            // match, viewModel stays null and create throws.
            if (entry.modelClass == modelClass) {
                viewModel = entry.initializer(extras) as? T
            }
        }
        return viewModel ?: throw IllegalArgumentException(
                "No initializer set for given class ${modelClass.name}"
        )
    }
}
