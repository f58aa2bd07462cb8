// Stand-in for the host platform: import helpers over metadata and stored data (match keys, default filters, history model, permitted orgs).
package kd.hr.impt.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;

public final class ImportServiceHelper {

    /** Permission item "view" of an entity. */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private static final String COUNTRY_ENTITY = "bd_country";

    private ImportServiceHelper() {
    }

    /** Country name to its phone area code, from the country base data when it is described. */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();
        if (EntityMetadataCache.findDescription(COUNTRY_ENTITY) == null
            || !EntityMetadataCache.getDataEntityType(COUNTRY_ENTITY).getProperties().containsKey("areacode")) {
            return countries;
        }
        for (DynamicObject country : new HRBaseServiceHelper(COUNTRY_ENTITY).queryOriginalArray("name,areacode", null)) {
            if (StringUtils.isNotBlank(country.getString("areacode"))) {
                countries.put(country.getString("name"), country.getString("areacode"));
            }
        }
        return countries;
    }

    /**
     * The key a base data value is matched by, built the same way from an imported cell and from a
     * stored record: the number, the name, "number##name" or the id, depending on the format.
     * Null when the value has nothing for the format.
     */
    public static Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdMainProp) {
        String format = StringUtils.defaultIfBlank(baseDataFormat, "number").toLowerCase();
        String number = text(valueJson, bdMainProp == null ? null : bdMainProp.get("number"));
        String name = text(valueJson, bdMainProp == null ? null : bdMainProp.get("name"));
        switch (format) {
            case "name":
                return name;
            case "number_name":
                return number == null && name == null ? null : StringUtils.defaultString(number) + "##" + StringUtils.defaultString(name);
            case "id":
                Object id = valueJson.get("id");
                return id == null || StringUtils.isBlank(id.toString()) ? null : id.toString();
            default:
                return number;
        }
    }

    private static String text(JSONObject valueJson, Object propName) {
        if (!(propName instanceof String)) {
            return null;
        }
        Object value = valueJson.get(propName);
        return value == null ? null : value.toString();
    }

    /** Bills referenced by the given numbers. */
    public static QFilter[] getRefBillDefaultQFilter(DistinctionWrapping wrapping, Set<String> billNos) {
        MainEntityType billType = EntityMetadataCache.getDataEntityType(wrapping.getBdType());
        String billNoField = StringUtils.defaultIfBlank(billType.getBillNo(), "billno");
        return new QFilter[]{new QFilter(billNoField, "in", new ArrayList<>(billNos))};
    }

    /** Whether the entity keeps history versions (it has the business object id "boid"). */
    public static boolean hasHis(String entityNumber) {
        if (StringUtils.isBlank(entityNumber) || EntityMetadataCache.findDescription(entityNumber) == null) {
            return false;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("boid");
    }

    /**
     * Default filters of a base data list: records not disabled ("enable" 0/false) and not
     * waiting for audit ("status" A or B), for the properties the base data has; records without
     * those values pass.
     */
    public static List<QFilter> getDefaultQFilter(String entityNumber, IDataEntityProperty prop, String bdEntity, boolean allowDisabled) {
        List<QFilter> filters = new ArrayList<>(2);
        MainEntityType bdType = EntityMetadataCache.getDataEntityType(bdEntity);
        if (bdType.getProperties().containsKey("enable") && !allowDisabled) {
            filters.add(new QFilter("enable", "!=", "0"));
        }
        if (bdType.getProperties().containsKey("status")) {
            filters.add(new QFilter("status", "not in", Arrays.asList("A", "B")));
        }
        return filters;
    }

    /** The orgs in which the current user may view the entity. */
    public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, VIEW_PERM_ITEM);
    }
}
