// Stand-in for the host platform: one link entry of a bill's link set.
package kd.bos.entity;

public class LinkSetItemElement {

    private final String linkEntityKey;

    public LinkSetItemElement(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }

    /** The name of the link entry. */
    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
