// Stand-in for the core library's string iterator (not the real native engine).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class StringIterator implements go.Seq.Proxy {
    private final List<String> values;
    private int index;

    StringIterator(List<String> values) {
        this.values = new ArrayList<>(values);
    }

    public int len() { return values.size(); }
    public boolean hasNext() { return index < values.size(); }
    public String next() { return values.get(index++); }
}
