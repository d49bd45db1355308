// Stand-in for the host platform: the type of a record or of an entry row.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /** The type that owns this one (the bill for an entry), or null for a main entity. */
    IDataEntityType getParent();
}
