/*
 * Checks that, with the default config, a started Session loads the APP host URL with only the SDK
 * version as its query.
 */
package `in`.torvenor.sdk.esign

import `in`.torvenor.sdk.gateway.viewmodel.APP_TORVENOR_IN
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionStartTest {

    @Test
    fun hostStartShowsEsignFragmentLoadingTheGatewayUrl() {
        val session = Session()
        val txnId = session.torvenorViewModel.txnId
        // The txnId in the path is the one the session's TorvenorViewModel generated.
        assertEquals(
            "$APP_TORVENOR_IN/#/gateway/login/DOC1/$txnId/ID1?android_sdk_version=4.0.9",
            shadowOf(session.webView).lastLoadedUrl
        )
    }
}
