// Stand-in for the core library's parsed remote-profile import link (not the real native engine).
package io.nekohasekai.libbox;

public final class ImportRemoteProfile implements go.Seq.Proxy {
    final String name;
    final String url;
    final String host;

    ImportRemoteProfile(String name, String url, String host) {
        this.name = name;
        this.url = url;
        this.host = host;
    }

    public String getName() { return name; }
    public String getURL() { return url; }
    public String getHost() { return host; }
}
