package `in`.torvenor.sdk.gateway.viewmodel

/**
 * Public top-level base URLs; not const, so reads go through getters.
 */
val EXT_TORVENOR_IN = "https://ext.gateway.example"
val APP_TORVENOR_IN = "https://app.gateway.example"
val DEV_TORVENOR_IN = "https://dev-app.gateway.example"
