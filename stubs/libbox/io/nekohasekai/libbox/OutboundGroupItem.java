// Stand-in for the core library's outbound group item (not the real native engine).
package io.nekohasekai.libbox;

public final class OutboundGroupItem implements go.Seq.Proxy {
    final String tag;
    final String type;
    final String server;
    final int serverPort;
    int urlTestDelay;
    long urlTestTime;

    OutboundGroupItem(String tag, String type, String server, int serverPort) {
        this.tag = tag;
        this.type = type;
        this.server = server;
        this.serverPort = serverPort;
    }

    public String getTag() { return tag; }
    public String getType() { return type; }
    public int getURLTestDelay() { return urlTestDelay; }
    public long getURLTestTime() { return urlTestTime; }
}
