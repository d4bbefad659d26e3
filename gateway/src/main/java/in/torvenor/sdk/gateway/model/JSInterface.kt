/*
 * Pairs an object with the JavaScript name loadUrl exposes it under.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

@Keep
class JSInterface(val name: String, val interfaceObject: Any)
