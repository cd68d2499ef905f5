// Stand-in for the Expo modules runtime's queues (expo.modules.kotlin.functions): where a function runs.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
