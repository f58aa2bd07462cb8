// Stand-in for the host platform: primary key property of an entity or entry (Long, or String for text keys).
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public PKFieldProp() {
        this(Long.class);
    }

    public PKFieldProp(Class<?> keyType) {
        super(keyType, keyType == String.class ? "" : (Object) 0L);
        setSysField(true);
        setImportable(false);
    }
}
