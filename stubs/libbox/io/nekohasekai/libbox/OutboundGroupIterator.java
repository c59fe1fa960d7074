// Stand-in for the core library's outbound group iterator (not the real native engine).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class OutboundGroupIterator implements go.Seq.Proxy {
    private final List<OutboundGroup> groups;
    private int index;

    OutboundGroupIterator(List<OutboundGroup> groups) {
        this.groups = new ArrayList<>(groups);
    }

    public boolean hasNext() { return index < groups.size(); }
    public OutboundGroup next() { return groups.get(index++); }
}
