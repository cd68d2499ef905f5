// Stand-in for the Expo modules runtime's AppContext (expo.modules.kotlin), which no registry here serves:
// what a module reaches of the app that hosts it. The host hands it to each module it loads.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
