// Stand-in for the core library's command client callbacks (not the real native engine).
package io.nekohasekai.libbox;

public interface CommandClientHandler extends go.Seq.Proxy {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void writeLogs(StringIterator messageList);

    void writeStatus(StatusMessage message);

    void writeGroups(OutboundGroupIterator groups);
}
