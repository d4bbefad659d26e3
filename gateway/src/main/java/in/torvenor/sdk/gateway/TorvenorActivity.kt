/*
 * Runs the gateway flow in one activity. onCreate copies the launch extras into the shared view
 * model, loads the navigation graph the caller supplied, and then waits for a fragment result
 * under TORVENOR_RESULT. A fragment result, the toolbar close button, a missing graph and an
 * uncaught exception all end in sendIntentResult, which writes the result onto the launching
 * intent before finish. The toolbar buttons also broadcast TOOLBAR_ITEM_CLICK with the view
 * model's current state.
 */
package `in`.torvenor.sdk.gateway

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap

@Keep
internal class TorvenorActivity : AppCompatActivity(R.layout.torvenor_activity) {
    private val viewModel: TorvenorViewModel by viewModels()
    /**
     * Captured when the activity object is built, before onCreate replaces it. The crash handler
     * chains to it and onStop restores it, and it may be null.
     */
    val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
    private var closeButton: ImageView? = null
    private var faqButton: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before the required extras are read, so a missing extra below becomes an
        // SDK-crash result instead of an unreported crash, then passed on to the previous handler.
        // This handler is process-wide until onStop restores the previous one.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            var stackTraceString = ""
            // If formatting the trace fails, the failure is ignored and the result carries an
            // empty stack_trace.
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                stackTraceString = sw.toString()
            } catch (e: Exception) {

            }

            sendIntentResult(
                bundleOf(
                    "response_code" to TorvenorConstants.RESPONSE_CODE_SDK_CRASH,
                    "message" to throwable.message,
                    "stack_trace" to stackTraceString
                )
            )
            finish()
            defaultUncaughtExceptionHandler?.uncaughtException(thread, throwable)
        }
        // These three extras are required. A missing one fails its !! and, with the handler above
        // already installed, ends in an SDK-crash result.
        viewModel.aarVersion = intent.getStringExtra("aar_version")!!
        viewModel.documentId = intent.getStringExtra("document_id")!!
        viewModel.identifier = intent.getStringExtra("customer_identifier")!!

        viewModel.tokenId = intent.getStringExtra("token_id")
        viewModel.mode = intent.getStringExtra("mode")
        // Zero is the default when the extra is absent, and it selects the fail path below.
        viewModel.navigationGraph = intent.getIntExtra("navigation_graph", 0)
        // On API 33 and later the typed lookup is used, and an absent extra keeps whatever the
        // view model already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            viewModel.config =
                intent.getSerializableExtra("config", TorvenorConfig::class.java) ?: viewModel.config

            viewModel.additionalData =
                (intent.getSerializableExtra("additional_data", HashMap::class.java) as HashMap<String, String>?)
                    ?: viewModel.additionalData
        } else {
            // Below API 33 config must be present or the !! throws, while additional_data is
            // replaced only when the extra exists.
            viewModel.config = (intent.getSerializableExtra("config") as TorvenorConfig?)!!
            (intent.getSerializableExtra("additional_data"))?.also {
                viewModel.additionalData = it as HashMap<String, String>
            }
        }

        // The constructor's layout is set during super.onCreate. The view model is therefore
        // already filled when the nav host and its fragments come up, and findFragmentById below
        // can find the container.
        super.onCreate(savedInstanceState)
        // A bundle posted under TORVENOR_RESULT ends the flow: it becomes the activity result, the
        // SDK cache folder is removed, and the activity finishes.
        supportFragmentManager.setFragmentResultListener(
            TorvenorConstants.TORVENOR_RESULT,
            this
        ) { _, bundle ->
            sendIntentResult(bundle)
            try {
                // Deletion errors are swallowed so that a failed cleanup does not stop finish.
                val path = File(this.cacheDir.path + File.separator + "torvenor")
                path.deleteRecursively()
            } catch (e: Exception) {
            }
            finish()
        }

        // it get NavHostFragment by their fragment container ID
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment
        // Access the NavController
        val navController = navHostFragment.navController
        // load nav graph from navigation component
        if (viewModel.navigationGraph != 0) {
            navController.setGraph(viewModel.navigationGraph)
        } else {
            // Without a graph nothing can be shown, so the caller gets RESPONSE_CODE_FAIL (1002)
            // at once.
            sendIntentResult(
                bundleOf(
                    "response_code" to TorvenorConstants.RESPONSE_CODE_FAIL
                )
            )
            finish()
        }
    }

    private fun sendIntentResult(bundle: Bundle) {
        val intent = getIntent()
        // Values already on the launching intent win, and the view model only fills missing ones.
        // txn_id always comes from the view model.
        intent.putExtra("document_id", intent.getStringExtra("document_id") ?: viewModel.documentId)
        intent.putExtra("txn_id", viewModel.txnId)
        intent.putExtra(
            "customer_identifier",
            intent.getStringExtra("customer_identifier") ?: viewModel.identifier
        )
        intent.putExtra("token_id", intent.getStringExtra("token_id") ?: viewModel.tokenId)
        intent.putExtra("mode", intent.getStringExtra("mode") ?: viewModel.mode)
        // Added last, so keys in the bundle override the identifiers set above.
        intent.putExtras(bundle)
        // getInt gives 0 when response_code is missing. For example, closing yields -1000 and a
        // missing graph yields 1002.
        setResult(bundle.getInt("response_code"), intent)
    }

    override fun onStop() {
        // After this, exceptions go straight to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        closeButton = findViewById(R.id.toolbar_close)
        faqButton = findViewById(R.id.toolbar_faq)
        Log.d("TAG", "onResume: ${viewModel.config.faqButton}")
        (viewModel.config.faqButton)?.also { resource ->
            faqButton?.apply {
                setBackgroundResource(resource)
                visibility = View.VISIBLE
                setOnClickListener {
                    val intent = Intent()
                    Log.d("TAG", "onResume: faq")
                    intent.action = TorvenorConstants.TOOLBAR_ITEM_CLICK
                    intent.putExtra("itemClick", "faq")
                    intent.putExtra("currentState", viewModel.currentState.get())
                    Log.d("TAG", "loadWebviewWithGivenUrl: ${viewModel.currentState.get()}")
                    sendBroadcast(intent)
                }
            }
        } ?: kotlin.run {
            // A null faqButton resource in the config hides the button.
            faqButton?.visibility = View.GONE
        }

        (viewModel.config.closeButton)?.also { resource ->
            closeButton?.apply {
                setBackgroundResource(resource)
                visibility = View.VISIBLE
                setOnClickListener {
                    val intent = Intent()
                    intent.action = TorvenorConstants.TOOLBAR_ITEM_CLICK
                    intent.putExtra("itemClick", "close")
                    intent.putExtra("currentState", viewModel.currentState.get())
                    Log.d("TAG", "loadWebviewWithGivenUrl: ${viewModel.currentState.get()}")
                    sendBroadcast(intent)
                    // Close both broadcasts the click and ends the flow as a user cancel with code
                    // -1000.
                    sendIntentResult(
                        bundleOf(
                            "response_code" to TorvenorConstants.RESPONSE_CODE_CANCEL,
                            "message" to resources.getString(R.string.user_cancel)
                        )
                    )
                    finish()
                }
            }
        } ?: kotlin.run {
            closeButton?.visibility = View.GONE
        }


    }

}
