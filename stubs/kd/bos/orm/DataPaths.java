// Stand-in for the host platform: reads field paths ("org.number", "entry.field", "mulfield.id") from data objects.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * A path's segments are property names; a reference yields its pk when the path ends on it (or on its key name
 * while the reference is only known by pk); entry rows and multi base data rows fan out (one value per row).
 */
public final class DataPaths {
    private DataPaths() {
    }

    /** Every value the path yields on the object (empty when it goes through an empty entry or a null reference). */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, out);
        return out;
    }

    /** The first value of the path, or null. */
    public static Object first(DynamicObject obj, String path) {
        List<Object> values = values(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static void collect(Object cur, String[] segs, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, segs, i, out);
            }
            return;
        }
        if (i == segs.length) {
            out.add(leaf(cur));
            return;
        }
        if (cur == null) {
            return;
        }
        if (cur instanceof LocaleString && i == segs.length - 1) {
            out.add(((LocaleString) cur).get(segs[i]));
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            throw new KDBizException("Field path " + String.join(".", segs) + ": " + segs[i - 1] + " has no member " + segs[i]);
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperties().get(seg);
        if (prop == null) {
            if (obj.containsProperty(MulBasedataProp.REF_KEY)) {
                collect(obj.get(MulBasedataProp.REF_KEY), segs, i, out);
                return;
            }
            if (i == segs.length - 1 && isKeyName(obj, seg)) {
                out.add(obj.getPkValue());
                return;
            }
            try {
                out.add(leaf(obj.get(seg)));
                return;
            } catch (IllegalArgumentException e) {
                throw new KDBizException("Entity " + obj.getDynamicObjectType().getName() + " has no field " + seg);
            }
        }
        Object value = obj.get(prop);
        if (value == null && prop instanceof DynamicComplexProperty) {
            Object pk = obj.get(seg + "_id");
            boolean endsHere = i == segs.length - 1 || (i == segs.length - 2 && isKeyName(null, segs[i + 1]));
            if (pk != null && endsHere) {
                out.add(pk);
            }
            return;
        }
        collect(value, segs, i + 1, out);
    }

    private static boolean isKeyName(DynamicObject obj, String seg) {
        if ("id".equals(seg)) {
            return true;
        }
        IDataEntityProperty pk = obj == null ? null : obj.getDynamicObjectType().getPrimaryKey();
        return pk != null && pk.getName().equals(seg);
    }

    /** The plain value of a path end: a reference gives its pk, multi-language text its text. */
    private static Object leaf(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            if (obj.containsProperty(MulBasedataProp.REF_KEY)) {
                return obj.get(MulBasedataProp.REF_KEY + "_id");
            }
            return obj.getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }
}
