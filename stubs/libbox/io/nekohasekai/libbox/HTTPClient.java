// Stand-in for the core library's HTTP client (not the real native engine): the app makes its own
// requests with HttpURLConnection, so there is nothing for it to set up or release.
package io.nekohasekai.libbox;

public final class HTTPClient implements go.Seq.Proxy {
    public void modernTLS() {
    }

    public void close() {
    }
}
