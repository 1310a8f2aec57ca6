package com.garderex.userapp

import com.garderex.userapp.core.util.DispatcherProvider
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before

/** The rules tests' fixture: view models run unconfined on Main and their dispatchers; fakes answer by method name. */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class RulesTest {
    val unconfined = UnconfinedTestDispatcher()
    val dispatchers = object : DispatcherProvider {
        override val main = unconfined
        override val io = unconfined
        override val default = unconfined
    }

    /** The calls each [fake] received, as the method name and its arguments. */
    val calls = mutableListOf<String>()

    /** What a [repository] answers to a call its answer leaves out. */
    open val unexpected: (String) -> Any = { error("unexpected call $it") }

    @Before fun setMain() = Dispatchers.setMain(unconfined)
    @After fun resetMain() = Dispatchers.resetMain()

    /**
     * A repository answering the named calls; suspend calls return their answer without suspending. Methods taking a
     * value class carry a mangled JVM name, cut back to the Kotlin name.
     */
    inline fun <reified T> repository(crossinline answer: (String, List<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            when (method.name) {
                "toString" -> "fake"
                "hashCode" -> 0
                "equals" -> false
                else -> method.name.substringBefore('-').let { answer(it, args.orEmpty().toList()) ?: unexpected(it) }
            }
        } as T

    /** An interface whose calls are recorded in [calls] and answered by method name (suspend calls return at once). */
    fun <T> fake(type: Class<T>, answer: (String) -> Any): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val plain = args.orEmpty().filterNot { it is kotlin.coroutines.Continuation<*> }
            calls += "${method.name}$plain"
            answer(method.name)
        })

    suspend fun <F> Flow<F>.next(): F = withTimeout(2_000) { first() }
}
