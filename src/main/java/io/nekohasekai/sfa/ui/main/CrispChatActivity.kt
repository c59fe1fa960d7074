package io.nekohasekai.sfa.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.database.Settings
import org.json.JSONArray

/**
 * The customer-service chat: Crisp's chat web page in a WebView, told who is writing (the account's
 * e-mail and id) once it has loaded. The chat service itself is Crisp's; nothing of it is here.
 */
class CrispChatActivity : AppCompatActivity() {

    companion object {
        /** The product's Crisp website id; the page to load may also come in [EXTRA_URL]. */
        const val CRISP_WEBSITE_ID = "00000000-0000-0000-0000-000000000000"
        const val CHAT_URL = "https://go.crisp.chat/chat/embed/?website_id=$CRISP_WEBSITE_ID"
        const val EXTRA_URL = "url"

        fun start(context: Context) {
            val intent = Intent(context, CrispChatActivity::class.java)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    lateinit var webView: WebView
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crisp_chat)
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.title_crisp_chat)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(userScript(), null)
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: CHAT_URL)
    }

    /** Sets the chat user's e-mail and account id through the page's $crisp queue, when it has one. */
    private fun userScript(): String {
        val manualAccount = Settings.manualAccount
        val email = if (manualAccount.userLoggedIn) manualAccount.email else ""
        val uuid = manualAccount.userUuid.ifEmpty { Settings.autoAccount.userUuid }
        val commands = JSONArray()
        if (email.isNotEmpty()) commands.put(JSONArray().put("set").put("user:email").put(JSONArray().put(email)))
        if (uuid.isNotEmpty()) {
            commands.put(JSONArray().put("set").put("session:data")
                .put(JSONArray().put(JSONArray().put(JSONArray().put("account_id").put(uuid)))))
        }
        return "(function(c){ if (window.\$crisp && c.length) { c.forEach(function(x){ window.\$crisp.push(x); }); } })($commands);"
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
