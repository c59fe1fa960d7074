// Stand-in for the core library's shareable profile content (not the real native engine): the
// profile's name, type, config and update settings, encoded as one gzip-compressed record.
package io.nekohasekai.libbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ProfileContent implements go.Seq.Proxy {
    private static final int VERSION = 1;

    private String name = "";
    private int type;
    private String config = "";
    private String remotePath = "";
    private boolean autoUpdate;
    private int autoUpdateInterval;
    private long lastUpdated;

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public int getType() { return type; }
    public void setType(int value) { type = value; }
    public String getConfig() { return config; }
    public void setConfig(String value) { config = value; }
    public String getRemotePath() { return remotePath; }
    public void setRemotePath(String value) { remotePath = value; }
    public boolean getAutoUpdate() { return autoUpdate; }
    public void setAutoUpdate(boolean value) { autoUpdate = value; }
    public int getAutoUpdateInterval() { return autoUpdateInterval; }
    public void setAutoUpdateInterval(int value) { autoUpdateInterval = value; }
    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long value) { lastUpdated = value; }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(bytes))) {
            output.writeByte(VERSION);
            output.writeUTF(name);
            output.writeInt(type);
            byte[] configBytes = config.getBytes("UTF-8");
            output.writeInt(configBytes.length);
            output.write(configBytes);
            output.writeUTF(remotePath);
            output.writeBoolean(autoUpdate);
            output.writeInt(autoUpdateInterval);
            output.writeLong(lastUpdated);
        }
        return bytes.toByteArray();
    }

    static ProfileContent decode(byte[] data) throws IOException {
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            int version = input.readByte();
            if (version != VERSION) throw new IOException("unknown profile content version " + version);
            ProfileContent content = new ProfileContent();
            content.name = input.readUTF();
            content.type = input.readInt();
            byte[] configBytes = new byte[input.readInt()];
            input.readFully(configBytes);
            content.config = new String(configBytes, "UTF-8");
            content.remotePath = input.readUTF();
            content.autoUpdate = input.readBoolean();
            content.autoUpdateInterval = input.readInt();
            content.lastUpdated = input.readLong();
            return content;
        }
    }
}
