// Stand-in for the core library's command client options (not the real native engine).
package io.nekohasekai.libbox;

public final class CommandClientOptions implements go.Seq.Proxy {
    private int command;
    private long statusInterval;

    public int getCommand() { return command; }
    public void setCommand(int value) { command = value; }
    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long value) { statusInterval = value; }
}
