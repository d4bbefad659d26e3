/*
 * Exception pairing an optional TorvenorErrorCode with an overriding message; constructors given
 * only a code take that code's default text, and the others keep the caller's message.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode

@Keep
class TorvenorException : Exception {
    var errorCode: TorvenorErrorCode? = null

    override var message: String? = null

    constructor(errorCode: TorvenorErrorCode?, cause: Throwable?, message: String?) : super(cause) {
        this.errorCode = errorCode
        this.message = message
    }

    constructor(errorCode: TorvenorErrorCode, cause: Throwable?) : super(cause) {
        this.errorCode = errorCode
        message = errorCode.message
    }

    constructor(message: String?) : super(message) {
        this.message = message
    }

    /**
     * This constructor and the next call super with no arguments, so no cause is set.
     */
    constructor(errorCode: TorvenorErrorCode?, message: String?) {
        this.errorCode = errorCode
        this.message = message
    }

    constructor(errorCode: TorvenorErrorCode) {
        this.errorCode = errorCode
        message = errorCode.message
    }
}
