// Stand-in for the host platform: the data model a bill form hands in.
package kd.bos.entity.datamodel;

public interface IDataModel {

    /** The value of an entry field in a row of the bill's entry. */
    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex);

    /** Sets a head field. */
    void setValue(String name, Object value);

    /** Starts writes that fire no change handlers. */
    void beginInit();

    void endInit();
}
