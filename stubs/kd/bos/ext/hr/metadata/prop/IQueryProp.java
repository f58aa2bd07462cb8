// Stand-in for the host platform: marks an HR person query field (base data picked through a query entity).
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {
    String getBaseEntityId();
}
