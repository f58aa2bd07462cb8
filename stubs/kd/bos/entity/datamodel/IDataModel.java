// Stand-in for the host platform: the data of a page: field values, entries and their current rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Declares only part of the platform's data model interface. The platform interface also has
 * members such as setItemValueByNumber and overloads that take a parent row for sub entries; they
 * are absent here.
 */
public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int start, int count);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject data);

    int createNewEntryRow(String entryKey, int row, DynamicObject data);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    int[] batchInsertEntryRow(String entryKey, int row, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}
