/*
 * Collects ViewModel classes paired with creation lambdas in registration order; build copies them
 * into an array for InitializerFactory, which picks one by class.
 */
package app.resources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * ViewModel の初期化処理を登録して Factory を作成する
 */
class InitializerBuilder {
    private val initializers = mutableListOf<Initializer<*>>()

    fun <T: ViewModel> addInitializer(clazz: KClass<T>, initializer: (extras: CreationExtras) -> T) {
        initializers.add(
                Initializer(clazz.java, initializer)
        )
    }

    fun build(): ViewModelProvider.Factory {
        return InitializerFactory(
                *initializers.toTypedArray()
        )
    }
}
