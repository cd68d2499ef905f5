// Stand-in for the Expo modules runtime (expo.modules.kotlin.modules), which no registry here serves: a module,
// the definition it builds with Name, Events, Function and AsyncFunction, and the calls that a host, in place of
// the app's JavaScript, makes to those functions by name.
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues

import java.util.concurrent.FutureTask

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val events: List<String>, private val functions: Map<String, FunctionComponent>) {
    fun call(function: String, vararg args: Any?): Any? =
        (functions[function] ?: throw IllegalArgumentException("$name has no function $function")).call(args.toList())
}

class FunctionComponent internal constructor(private val argumentCount: Int, private val body: (List<Any?>) -> Any?) {
    private var queue: Queues? = null

    fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }

    fun call(args: List<Any?>): Any? {
        require(args.size == argumentCount) { "expected $argumentCount arguments, got ${args.size}" }
        if (queue != Queues.MAIN || Looper.myLooper() == Looper.getMainLooper()) return body(args)
        return FutureTask { body(args) }.also { Handler(Looper.getMainLooper()).post(it) }.get()
    }
}

class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val functions = linkedMapOf<String, FunctionComponent>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun <R> Function(name: String, body: () -> R): FunctionComponent =
        FunctionComponent(0) { body() }.also { functions[name] = it }

    /**
     * Runs the body at once on the caller's thread and returns its value; the Expo runtime runs an
     * AsyncFunction away from the JavaScript thread and resolves a Promise with it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R): FunctionComponent =
        FunctionComponent(2) { body(it[0] as P0, it[1] as P1) }.also { functions[name] = it }

    fun build() = ModuleDefinitionData(name, events, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
