// Stand-in for the core library's entry points (not the real native engine, which tunnels the
// traffic): it keeps the setup paths, formats byte counts, checks that a config is JSON, encodes
// profile content and import links, and runs the in-process command server and clients.
package io.nekohasekai.libbox;

import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Libbox {
    public static final int CommandLog = 1;
    public static final int CommandStatus = 2;
    public static final int CommandGroup = 3;

    static volatile CommandServer server;
    private static SetupOptions options = new SetupOptions();
    private static String locale = "en_US";
    static volatile boolean memoryLimit = true;

    private Libbox() {
    }

    public static String version() {
        // Returns this fixed text, where the real library reports the version of its core.
        return "stand-in";
    }

    public static void setup(SetupOptions setupOptions) {
        new File(setupOptions.getBasePath()).mkdirs();
        new File(setupOptions.getWorkingPath()).mkdirs();
        new File(setupOptions.getTempPath()).mkdirs();
        options = setupOptions;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    /** Whether the service keeps to a memory limit; the running service reports it in its log. */
    public static void setMemoryLimit(boolean enabled) {
        // Only stores the flag for the running service to read back; the real library also sets
        // its runtime's memory limit when enabled.
        memoryLimit = enabled;
    }

    public static void redirectStderr(String path) throws IOException {
        // Only creates the file if it is absent (opening in append mode, so nothing is truncated)
        // and closes it again; the real library sends the process's standard error output to this
        // file.
        new FileOutputStream(path, true).close();
    }

    /** Formats a byte count with binary units, e.g. 1536 as "1.5 KB". */
    public static String formatBytes(long length) {
        if (length < 1024) return length + " B";
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = length;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, value < 10 ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    public static void checkConfig(String configContent) throws Exception {
        new CoreService(configContent);
    }

    static JSONObject parseConfig(String configContent) throws Exception {
        try {
            return new JSONObject(configContent);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
    }

    public static CoreService newService(String configContent) throws Exception {
        return new CoreService(configContent);
    }

    public static CommandServer newCommandServer(int maxLines) {
        return new CommandServer(maxLines);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    /** A client for one-off commands, needing no connection. */
    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, new CommandClientOptions());
    }

    public static HTTPClient newHTTPClient() {
        return new HTTPClient();
    }

    public static ProfileContent decodeProfileContent(byte[] data) throws IOException {
        return ProfileContent.decode(data);
    }

    public static String generateRemoteProfileImportLink(String name, String remotePath) {
        return new Uri.Builder().scheme("sfa").authority("import-remote-profile")
                .appendQueryParameter("url", remotePath).fragment(name).build().toString();
    }

    public static ImportRemoteProfile parseRemoteProfileImportLink(String link) throws Exception {
        Uri uri = Uri.parse(link);
        String url = uri.getQueryParameter("url");
        if (!"sfa".equals(uri.getScheme()) || !"import-remote-profile".equals(uri.getHost()) || url == null) {
            throw new Exception("not a remote profile import link: " + link);
        }
        Uri remote = Uri.parse(url);
        String name = uri.getFragment();
        return new ImportRemoteProfile(name == null || name.isEmpty() ? remote.getHost() : name, url, remote.getHost());
    }

    static void log(String message) {
        CommandServer current = server;
        if (current != null) current.writeMessage(message);
    }
}
