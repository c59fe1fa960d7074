// Stand-in for the core library's outbound group item iterator (not the real native engine).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class OutboundGroupItemIterator implements go.Seq.Proxy {
    private final List<OutboundGroupItem> items;
    private int index;

    OutboundGroupItemIterator(List<OutboundGroupItem> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean hasNext() { return index < items.size(); }
    public OutboundGroupItem next() { return items.get(index++); }
}
