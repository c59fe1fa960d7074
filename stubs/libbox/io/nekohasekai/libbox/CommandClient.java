// Stand-in for the core library's command client (not the real native engine): it talks to the
// command server of the same process, pushing status figures on a timer, log lines as they come
// and the outbound groups when they change.
package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CommandClient implements go.Seq.Proxy {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private CommandServer server;
    private ScheduledExecutorService timer;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer server = requireServer();
        this.server = server;
        server.clients.add(this);
        handler.connected();
        switch (options.getCommand()) {
            case Libbox.CommandLog:
                handler.clearLogs();
                writeLogs(server.lines());
                break;
            case Libbox.CommandStatus:
                timer = Executors.newSingleThreadScheduledExecutor();
                long interval = Math.max(1, options.getStatusInterval() / 1_000_000);
                timer.scheduleWithFixedDelay(this::writeStatus, 0, interval, TimeUnit.MILLISECONDS);
                break;
            case Libbox.CommandGroup:
                groupsChanged();
                break;
        }
    }

    public void disconnect() {
        CommandServer server = this.server;
        if (server == null) return;
        this.server = null;
        server.clients.remove(this);
        if (timer != null) timer.shutdownNow();
        handler.disconnected(null);
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        requireService().selectOutbound(groupTag, outboundTag);
        notifyGroups();
    }

    public void urlTest(String groupTag) throws Exception {
        requireService().urlTest(groupTag);
        notifyGroups();
    }

    public void clearLogs() throws Exception {
        CommandServer server = requireServer();
        server.clearLogs();
        for (CommandClient client : server.clients) {
            if (client.options.getCommand() == Libbox.CommandLog) client.handler.clearLogs();
        }
    }

    void writeLogs(List<String> lines) {
        if (options.getCommand() == Libbox.CommandLog && !lines.isEmpty()) {
            handler.writeLogs(new StringIterator(lines));
        }
    }

    void groupsChanged() {
        CommandServer server = this.server;
        if (server == null || options.getCommand() != Libbox.CommandGroup) return;
        CoreService service = server.service;
        handler.writeGroups(new OutboundGroupIterator(service == null ? List.of() : service.groups()));
    }

    private void writeStatus() {
        CommandServer server = this.server;
        CoreService service = server == null ? null : server.service;
        if (service != null) handler.writeStatus(service.status());
    }

    private void notifyGroups() {
        CommandServer server = Libbox.server;
        if (server == null) return;
        for (CommandClient client : server.clients) client.groupsChanged();
    }

    private static CommandServer requireServer() throws Exception {
        CommandServer server = Libbox.server;
        if (server == null) throw new Exception("command server not running");
        return server;
    }

    private static CoreService requireService() throws Exception {
        CoreService service = requireServer().service;
        if (service == null || !service.isRunning()) throw new Exception("service not running");
        return service;
    }
}
