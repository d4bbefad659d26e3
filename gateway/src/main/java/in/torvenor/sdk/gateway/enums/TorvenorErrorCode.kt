package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

@Keep
enum class TorvenorErrorCode(val errorCode: Int, val message: String) {

    /**
     * errorCode carries the numeric code, and message is the text TorvenorException uses by default.
     */
    INVALID_INPUT(1001, "Invalid Input"), INIT_NOT_CALLED(
        1002, "Init not called yet."
    ),
    UNIMPLEMENTED_RESPONSE_LISTENER(1007, "Fragment activity should implement ResponseListener"),
    TORVENOR_PERMISSIONS_REQUIRED(1008, "Permissions required to proceed"),
    LOCATION_SETTING_NOT_ENABLED(1009, "Location setting is not enabled"),
    ESP_APP_NOT_INSTALLED(1010, "Esp app not installed")

}
