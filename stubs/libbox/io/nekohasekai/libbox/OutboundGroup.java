// Stand-in for the core library's outbound group (not the real native engine): a selector or
// urltest outbound of the running config with its members.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class OutboundGroup implements go.Seq.Proxy {
    final String tag;
    final String type;
    final List<OutboundGroupItem> items = new ArrayList<>();
    String selected;

    OutboundGroup(String tag, String type) {
        this.tag = tag;
        this.type = type;
    }

    public String getTag() { return tag; }
    public String getType() { return type; }
    public String getSelected() { return selected; }
    public boolean getSelectable() { return type.equals("selector"); }
    public OutboundGroupItemIterator getItems() { return new OutboundGroupItemIterator(items); }
}
