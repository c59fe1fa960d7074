package io.nekohasekai.sfa.ui.main

import android.webkit.WebViewClient

/**
 * Overrides nothing, so every callback keeps the default WebViewClient behaviour.
 */
class DestroyViewWebViewClient : WebViewClient()
