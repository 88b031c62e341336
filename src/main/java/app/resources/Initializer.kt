package app.resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * ViewModel のクラスとその初期化処理の組.
 */
class Initializer<T: ViewModel>(
        val modelClass: Class<T>,
        val initializer: (extras: CreationExtras) -> T
)
