/*
 * Keeps caches keyed by Java Class, where each value is built once by a compute function.
 * createCache passes that function to ClassCacheFactory, and with useClassValue false the factory
 * returns a MapClassCache.
 */
package reflect

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlin.reflect.full.createType

/**
 * The cast is unchecked because one shared cache holds values for every class. The entry for this
 * class was built from this same class.
 */
@Suppress("UNCHECKED_CAST")
public fun <T : Any> Class<T>.getOrCreateKotlinClass(): BackupPresenter<T> =
    kClassCache.compute(this) as BackupPresenter<T>

private val kClassCache: ClassCache<BackupPresenter<*>> = createCache { jClass -> BackupPresenter(jClass) }

public fun <T : Any> Class<T>.getOrCreateKotlinPackage(): KDeclarationContainer =
    packageCache.compute(this)

private val packageCache: ClassCache<CustomLogCore> = createCache { jClass -> CustomLogCore(jClass) }

/**
 * Builds a type with no arguments or annotations on top of the cached class value. The flexible
 * variant below differs only by passing nullable true.
 */
private val classDataCache: ClassCache<KType> =
    createCache { jClass -> jClass.getOrCreateKotlinClass().createType(emptyList(), false, emptyList()) }
private val flexibleClassDataCache: ClassCache<KType> =
    createCache { jClass -> jClass.getOrCreateKotlinClass().createType(emptyList(), true, emptyList()) }

private val memberCache: ClassCache<ConcurrentHashMap<Pair<List<KTypeProjection>, Boolean>, KType>> = createCache { ConcurrentHashMap() }

private fun <V> createCache(compute: (Class<*>) -> V): ClassCache<V> {
    return ClassCacheFactory.create(compute)
}
