// Stand-in for the core library's Go binding runtime (not the real native engine): it only keeps
// the context the app hands over and names the type that the core's objects implement.
package go;

import android.content.Context;

public abstract class Seq {
    private static Context context;

    private Seq() {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    /** Implemented by every object that the core library hands to the app. */
    public interface Proxy {
    }
}
