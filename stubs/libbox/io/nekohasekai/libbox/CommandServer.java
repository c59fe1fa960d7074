// Stand-in for the core library's command server (not the real native engine): inside the app's
// process it keeps the log lines and the running service, and feeds the connected command clients.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CommandServer implements go.Seq.Proxy {
    private final int maxLines;
    private final LinkedList<String> lines = new LinkedList<>();
    final List<CommandClient> clients = new CopyOnWriteArrayList<>();
    volatile CoreService service;

    CommandServer(int maxLines) {
        this.maxLines = maxLines;
    }

    public void start() {
        Libbox.server = this;
    }

    public void close() {
        if (Libbox.server == this) Libbox.server = null;
        for (CommandClient client : clients) client.disconnect();
    }

    public void setService(CoreService service) {
        this.service = service;
        for (CommandClient client : clients) client.groupsChanged();
    }

    public void writeMessage(String message) {
        synchronized (lines) {
            lines.add(message);
            while (lines.size() > maxLines) lines.removeFirst();
        }
        List<String> batch = new ArrayList<>();
        batch.add(message);
        for (CommandClient client : clients) client.writeLogs(batch);
    }

    List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    void clearLogs() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
