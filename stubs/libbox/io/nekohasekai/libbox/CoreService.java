// Stand-in for the core library's running service (not the real native engine): it checks the
// config, keeps the outbound groups and their selection, and measures a group's members by a TCP
// connect to each server. It opens no tunnel and carries no traffic.
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreService implements go.Seq.Proxy {
    private final List<OutboundGroup> groups = new ArrayList<>();
    private volatile boolean running;

    CoreService(String configContent) throws Exception {
        JSONObject config = Libbox.parseConfig(configContent);
        JSONArray outbounds = config.optJSONArray("outbounds");
        Map<String, JSONObject> byTag = new HashMap<>();
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            byTag.put(outbound.optString("tag"), outbound);
        }
        for (JSONObject outbound : byTag.values()) {
            String type = outbound.optString("type");
            if (!type.equals("selector") && !type.equals("urltest")) continue;
            OutboundGroup group = new OutboundGroup(outbound.optString("tag"), type);
            JSONArray members = outbound.optJSONArray("outbounds");
            for (int i = 0; members != null && i < members.length(); i++) {
                String tag = members.getString(i);
                JSONObject member = byTag.get(tag);
                if (member == null) throw new Exception("outbound " + group.tag + ": unknown member " + tag);
                group.items.add(new OutboundGroupItem(tag, member.optString("type"),
                        member.optString("server"), member.optInt("server_port")));
            }
            String selected = outbound.optString("default");
            group.selected = selected.isEmpty() && !group.items.isEmpty() ? group.items.get(0).tag : selected;
            groups.add(group);
        }
    }

    public void start() {
        running = true;
        Libbox.log("started with " + groups.size() + " outbound group(s), memory limit " + (Libbox.memoryLimit ? "on" : "off"));
    }

    public void close() {
        running = false;
        Libbox.log("closed");
    }

    boolean isRunning() {
        return running;
    }

    synchronized List<OutboundGroup> groups() {
        return new ArrayList<>(groups);
    }

    synchronized void selectOutbound(String groupTag, String outboundTag) throws Exception {
        OutboundGroup group = group(groupTag);
        for (OutboundGroupItem item : group.items) {
            if (item.tag.equals(outboundTag)) {
                group.selected = outboundTag;
                Libbox.log("outbound/" + groupTag + ": selected " + outboundTag);
                return;
            }
        }
        throw new Exception("outbound " + outboundTag + " not found in " + groupTag);
    }

    void urlTest(String groupTag) throws Exception {
        OutboundGroup group;
        synchronized (this) {
            group = group(groupTag);
        }
        for (OutboundGroupItem item : group.items) {
            if (item.server.isEmpty()) continue;
            long begin = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(item.server, item.serverPort), 3000);
                item.urlTestDelay = (int) Math.max(1, (System.nanoTime() - begin) / 1_000_000);
            } catch (Exception e) {
                item.urlTestDelay = 0;
            }
            item.urlTestTime = System.currentTimeMillis() / 1000;
        }
        Libbox.log("outbound/" + groupTag + ": url test done");
    }

    private OutboundGroup group(String tag) throws Exception {
        for (OutboundGroup group : groups) {
            if (group.tag.equals(tag)) return group;
        }
        throw new Exception("outbound group " + tag + " not found");
    }

    StatusMessage status() {
        Runtime runtime = Runtime.getRuntime();
        StatusMessage message = new StatusMessage();
        message.memory = runtime.totalMemory() - runtime.freeMemory();
        // Counts the JVM's active threads; the core library reports the number of its Go
        // goroutines here.
        message.goroutines = Thread.activeCount();
        message.trafficAvailable = running;
        return message;
    }
}
