// Stand-in for the host platform: the link entries of a bill.
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {

    private final List<LinkSetItemElement> items;

    public LinkSetElement(List<LinkSetItemElement> items) {
        this.items = items;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
