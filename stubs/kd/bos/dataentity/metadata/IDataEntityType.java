// Stand-in for the host platform: a data entity type (entity, entry, reference row type).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    LocaleString getDisplayName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    String getAlias();
}
