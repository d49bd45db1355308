// Stand-in for the host platform: the type of a bill (entities with a metadata file).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String inheritPath) {
        super(name, inheritPath);
    }
}
