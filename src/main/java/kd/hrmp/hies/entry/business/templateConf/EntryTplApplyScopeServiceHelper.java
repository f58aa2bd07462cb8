/*
 * Works out which entry templates a user may use and turns the result into one QFilter on template
 * id. getTemplateQFilter unions five sets: templates assigned to everyone, to the user, to any of
 * the user's roles, to an org scope containing the user's org, and to an org-role pair matching
 * both. The two org-based sets read candidate template ids from side tables with raw SQL and load
 * those templates' scope entries. They widen an org to its subordinate orgs through
 * getSubAdminOrgList, which walks the admin org structure by long number.
 */
package kd.hrmp.hies.entry.business.templateConf;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 入离职模版权限控制工具类
 * 按全员、用户、角色、组织、组织角色的分配范围生成可用模版的过滤条件
 */
public class EntryTplApplyScopeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EntryTplApplyScopeServiceHelper.class);

    /**
     * Uses the current user's main org as the org to match. Any failure in these lookups or in
     * building the filter is logged and turned into null, so callers must handle a null filter.
     */
    public static QFilter getCurrentUserTemplate() {
        try {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            long mainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
            Set<String> roles = PermissionServiceHelper.getRolesByUser(currentUserId);
            return getTemplateQFilter(currentUserId, roles, mainOrgId,true);
        } catch (Exception e) {
            LOGGER.error("TemplateApplyScopeServiceHelper getCurrentUserTemplate error", e);
            return null;
        }
    }

    /**
     * Each scope query runs independently and the results merge into one set, so a template found
     * by several scopes appears once in the id list. The order of the calls only affects the
     * logging.
     */
    public static QFilter getTemplateQFilter(long userId, Set<String> roles, long orgId,boolean isIncludeFullTpl) throws Exception {
        LOGGER.info("TemplateApplyScopeServiceHelper getTemplateQFilter parameter,userId:{},roles:{},orgId:{}", userId, roles, orgId);
        HRBaseServiceHelper baseDataListHelper = new HRBaseServiceHelper("hies_entry_tpl");
        Set<Long> templateIds = Sets.newHashSetWithExpectedSize(16);
        //全员分配的模板
        Set<Long> globalTemplate = new HashSet<>(16);
        // With isIncludeFullTpl false, templates assigned to everyone are kept only if their
        // source is one of the values listed in getGlobalTemplateExFullTpl. The other four scopes
        // are applied the same way in both cases.
        if(isIncludeFullTpl){
            globalTemplate = getGlobalTemplate(baseDataListHelper);
        }else{
            globalTemplate = getGlobalTemplateExFullTpl(baseDataListHelper);
        }
        templateIds.addAll(globalTemplate);
        LOGGER.info("userId:{},GlobalTemplate:{}", userId, globalTemplate);
        //按照用户人员的模板
        Set<Long> userScopeTemplate = getUserScopeTemplate(baseDataListHelper, userId);
        LOGGER.info("userId:{},userScopeTemplate:{}", userId, userScopeTemplate);
        templateIds.addAll(userScopeTemplate);
        //按照角色分配的模板
        Set<Long> roleScopeTemplate = getRoleScopeTemplate(baseDataListHelper, roles);
        LOGGER.info("userId:{},roleScopeTemplate:{}", userId, roleScopeTemplate);
        templateIds.addAll(roleScopeTemplate);
        //按照组织分配的模板
        Set<Long> orgScopeTemplate = getOrgScopeTemplate(baseDataListHelper, orgId);
        LOGGER.info("userId:{},orgScopeTemplate:{}", userId, orgScopeTemplate);
        templateIds.addAll(orgScopeTemplate);
        //按照组织角色分配的模板
        Set<Long> orgRoleScopeTemplate = getOrgRoleTemplate(baseDataListHelper, roles, orgId);
        templateIds.addAll(orgRoleScopeTemplate);
        LOGGER.info("userId:{},orgRoleScopeTemplate:{}", userId, orgRoleScopeTemplate);
        LOGGER.info("userId:{},templateIds:{}", userId, templateIds);
        return new QFilter("id", "in", templateIds);
    }

    /**
     * Matches a template when any one of its org-role rows pairs an org scope containing orgId
     * with a role id found in roles. The org and role must come from the same row, so holding the
     * role under a different org does not count.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Set<Long> getOrgRoleTemplate(HRBaseServiceHelper baseDataListHelper, Set<String> roles, long orgId) {
        Set<Long> templateIds = new HashSet<>(16);
        String orgRoleAlgoKey = EntryTplApplyScopeServiceHelper.class.getName() + ".getTemplateQFilter";
        // Template ids are read from the org-role table with no condition. The DataSet is closed
        // in finally even if reading fails.
        DataSet orgRoleTplIds = DB.queryDataSet(orgRoleAlgoKey, new DBRoute("hmp"),
                "select fid from t_hies_diaetplroleorg");
        Set<Long> orgRoleTplIdSet = new HashSet<>(16);
        try {
            while (orgRoleTplIds.hasNext()) {
                Row row = orgRoleTplIds.next();
                orgRoleTplIdSet.add(row.getLong("fid"));
            }
        } finally {
            orgRoleTplIds.close();
        }
        QFilter orgRoleTplFilter = new QFilter("id", "in", orgRoleTplIdSet);
        QFilter[] orgRoleTplFilterArray = new QFilter[]{orgRoleTplFilter};
        DynamicObject[] orgRoleTplDys = baseDataListHelper.query("id,orgrolelist,orgrole,orgrolenumber,isincludesuborgrole", orgRoleTplFilterArray);
        for (DynamicObject dynamicObject : orgRoleTplDys) {
            DynamicObjectCollection orgRoleList = dynamicObject.getDynamicObjectCollection("orgrolelist");
            for(DynamicObject orgRole:orgRoleList){
                // A new set per row keeps each row's org scope separate, unlike
                // getOrgScopeTemplate, which merges all rows of a template.
                Set<Long> orgIdList = new HashSet<>(orgRoleList.size());
                Long org =(Long) ((DynamicObject)orgRole.get("orgrolenumber")).get("id");
                String role =(String) ((DynamicObject)orgRole.get("orgrole")).get("id");
                orgIdList.add(org);
                boolean isincludesuborg = orgRole.getBoolean("isincludesuborgrole");
                if(isincludesuborg){
                    // Subordinates are looked up among enabled orgs only. The row's own org stays
                    // in the set either way.
                    Set<Long> subAdminOrgList = getSubAdminOrgList(orgIdList, Boolean.TRUE);
                    orgIdList.addAll(subAdminOrgList);
                }
                if(orgIdList.contains(orgId)&&roles.contains(role)){
                    templateIds.add(dynamicObject.getLong("id"));
                }
            }
        }
        return templateIds;
    }

    /**
     * Matches a template when orgId falls in the union of all its org rows, each widened to
     * enabled subordinate orgs when its isincludesuborg flag is set. Roles play no part here.
     */
    private static Set<Long> getOrgScopeTemplate(HRBaseServiceHelper baseDataListHelper, long orgId) {
        Set<Long> templateIds = new HashSet<>(16);
        String algoKey = EntryTplApplyScopeServiceHelper.class.getName() + ".getTemplateQFilter";
        // As in the org-role query, every template id in the org table is read and the DataSet is
        // closed in finally.
        DataSet hrTplIds = DB.queryDataSet(algoKey, new DBRoute("hmp"),
                "select fid from t_hies_diaetplorg");
        Set<Long> hrTplIdSet= new HashSet<>(16);
        try {
            while(hrTplIds.hasNext()){
                Row row = hrTplIds.next();
                hrTplIdSet.add(row.getLong("fid"));
            }
        } finally {
            hrTplIds.close();
        }
        QFilter tplFilter = new QFilter("id", "in", hrTplIdSet);
        QFilter[] tplFilterArray = new QFilter[]{tplFilter};
        DynamicObject[] tplDys = baseDataListHelper.query(
                "id,orglist,org,isincludesuborg", tplFilterArray);
        for (DynamicObject dynamicObject : tplDys) {
            DynamicObjectCollection orglist = dynamicObject.getDynamicObjectCollection("orglist");
            Set<Long> orgIdList = new HashSet<>(orglist.size());
            for (DynamicObject org : orglist) {
                orgIdList.add((Long) ((DynamicObject) org.get("org")).get("id"));
                boolean isincludesuborg = org.getBoolean("isincludesuborg");
                if (isincludesuborg) {
                    // Each flagged row triggers its own subordinate lookup, so a template with
                    // many flagged orgs costs separate structure queries per row.
                    Set<Long> subAdminOrgList = getSubAdminOrgList(Sets.newHashSet((Long) ((DynamicObject) org.get("org")).get("id")), Boolean.TRUE);
                    orgIdList.addAll(subAdminOrgList);
                }
            }
            if (orgIdList.contains(orgId)) {
                templateIds.add(dynamicObject.getLong("id"));
            }
        }
        return templateIds;
    }

    private static Set<Long> getRoleScopeTemplate(HRBaseServiceHelper baseDataListHelper, Set<String> roles) {
        // A template matches if any entry of its role list holds one of the given role ids.
        QFilter roleIdFilter = new QFilter("rolelist.role", "in", roles);
        QFilter[] idFilterArray = new QFilter[]{roleIdFilter};
        DynamicObject[] roleDys = baseDataListHelper.query("id", idFilterArray);
        return Arrays.stream(roleDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> getUserScopeTemplate(HRBaseServiceHelper baseDataListHelper, long userId) {
        // Matches templates whose user list contains userId.
        QFilter userIdFilter = new QFilter("userlist.user", "=", userId);
        QFilter[] userIdFilterArray = new QFilter[]{userIdFilter};
        DynamicObject[] userDys = baseDataListHelper.query("id", userIdFilterArray);
        return Arrays.stream(userDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> getGlobalTemplate(HRBaseServiceHelper baseDataListHelper) {
        // Templates with allocationpolicy 0 are the ones getTemplateQFilter treats as assigned to
        // everyone.
        QFilter globalFilter = new QFilter("allocationpolicy", "=", "0");
        QFilter[] globalFilterArray = new QFilter[]{globalFilter};
        DynamicObject[] ids = baseDataListHelper.query("id", globalFilterArray);
        return Arrays.stream(ids).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> getGlobalTemplateExFullTpl(HRBaseServiceHelper baseDataListHelper) {
        QFilter globalFilter = new QFilter("allocationpolicy", "=", "0");
        QFilter qFilter = new QFilter("source", "in", Arrays.asList("normal", ""));
        QFilter[] globalFilterArray = new QFilter[]{globalFilter,qFilter};
        DynamicObject[] ids = baseDataListHelper.query("id", globalFilterArray);
        return Arrays.stream(ids).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns the ids of current-version admin orgs that are the given orgs or lie below them by
     * structure long number, optionally enabled orgs only. A first query fetches the long numbers
     * of the given orgs from current records with datastatus 1, and the result is empty if it
     * finds none. Otherwise, initLongNumberParams ORs long-number prefix conditions into
     * orgIdFilter, and the second query uses that widened filter.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Set<Long> getSubAdminOrgList(Set<Long> orgIds, Boolean isEnabled) {
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] longNumberDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct").query(FIELD_STRUCT_LONG_NUMBER, new QFilter[]{orgIdFilter, currentFilter, dataStatusFilter});
        Set<Long> subOrgIds = Sets.newHashSetWithExpectedSize(16);
        if (!Objects.isNull(longNumberDys) && longNumberDys.length != 0) {
            initLongNumberParams(orgIdFilter, longNumberDys);
            QFilter[] filters;
            // isEnabled is unboxed here, so it must not be null. The shown callers pass
            // Boolean.TRUE.
            if (isEnabled) {
                QFilter enableFilter = new QFilter("adminorg.enable", "=", "1");
                filters = new QFilter[]{orgIdFilter, enableFilter, currentFilter};
            } else {
                filters = new QFilter[]{orgIdFilter, currentFilter};
            }

            // Example: for org 10 with long number 01!02, the filter matches org 10's own current
            // record by id and every current record whose long number starts with 01!02!. The
            // adminorg id of each match is collected.
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl("adminorg.id adminorg", filters, null);
            int size = dyColl.size();

            for(int i = 0; i < size; ++i) {
                subOrgIds.add(dyColl.get(i).getLong("adminorg"));
            }

            return subOrgIds;
        } else {
            return subOrgIds;
        }
    }

    /**
     * 按长编码追加下级组织条件，已被其他长编码覆盖的前缀不再重复添加
     */
    @ExcludeFromJacocoGeneratedReport
    private static void initLongNumberParams(QFilter orgIdFilter, DynamicObject[] longNumberDys) {
        // Sorting puts a prefix before the longer codes that start with it. For example, with
        // "A!B" and "A!B!C", only "A!B" is kept, since "A!B!%" already matches the other code; a
        // sibling code such as "A!BC" is kept, as "A!B!%" does not match it.
        List<String> longNumList = Arrays.stream(longNumberDys).map(it -> it.getString("structlongnumber"))
                .sorted().collect(Collectors.toList());
        LOGGER.info("initLongNumberParams_before,count:{}", longNumList.size());
        Set<String> longNumSet = Sets.newHashSetWithExpectedSize(longNumberDys.length);

        for (String longNumber : longNumList) {
            // Null or empty long numbers are dropped. Each code is compared against every code
            // kept so far.
            if (HRStringUtils.isNotEmpty(longNumber) && longNumSet.stream().noneMatch(prefix -> longNumber.startsWith(prefix + "!"))) {
                longNumSet.add(longNumber);
            }
        }

        if (longNumSet.size() > 0) {
            LOGGER.info("initLongNumberParams_after,count:{}", longNumSet.size());

            for (String longNum : longNumSet) {
                // The trailing !% matches only records below the code, not the code itself. The
                // org itself is still matched by the adminorg.id condition already in orgIdFilter.
                QFilter longNumberFilter = new QFilter("structlongnumber", "like", longNum + "!" + "%");
                // The return value of or is not used, so the widened condition reaches the
                // caller's second query through orgIdFilter itself.
                orgIdFilter.or(longNumberFilter);
            }
        }

    }

    /**
     * Field selected in the first structure query of getSubAdminOrgList and read back in
     * initLongNumberParams.
     */
    private static final String FIELD_STRUCT_LONG_NUMBER = "structlongnumber";
}
