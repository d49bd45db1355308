// Stand-in for the host platform: a declared property of a record type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The type that declares this property. */
    IDataEntityType getParent();
}
