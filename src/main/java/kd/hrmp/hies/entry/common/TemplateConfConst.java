/*
 * String keys and code values shared across template configuration: field identifiers, stored
 * values, parameter names, cache keys and control identifiers. As interface fields they are
 * implicitly public static final compile-time constants, so callers get the values inlined and
 * must be recompiled when one changes. The identifier of a constant and its string value do not
 * always match, so code should rely on the value shown.
 */
package kd.hrmp.hies.entry.common;

public interface TemplateConfConst {
    /**
     * Allocation policy is held as a one-character string code, "0" or "1", rather than a number.
     */
    String ALLOCATIONPOLICY_GLOBAL = "0";
    String ALLOCATIONPOLICY_CUSTOM = "1";

    // 系统基础字段
    String FIELD_ID = "id";
    String FIELD_PID = "pid";
    String FIELD_SEQ = "seq";
    String FIELD_CREATOR = "creator";
    String FIELD_ORG_FIELD = "orgfield";
    /**
     * The stored key for this constant is "createtime".
     */
    String FIELD_CREATEDATE = "createtime";

    // 模板配置实体表单字段
    String FIELD_MAIN_ENTITY = "entity";
    String FIELD_ENTRY_ENTITY = "entrytype";
    String FIELD_PLUGIN = "plugin";
    String FIELD_TEMPLATETYPE = "tmpltype";
    String FIELD_IMPORTTYPE = "importtype";
    String FIELD_INSTRUCTION = "instruction";
    String FIELD_ENABLEDOWNCOND = "enabledowncond";
    // 字段值
    String TEMPLATETYPE_IMPT = "IMPT";
    String TEMPLATETYPE_EXPT = "EXPT";
    /**
     * The download-condition flag is the string "1", the same value as ALLOCATIONPOLICY_CUSTOM, so
     * the two are told apart only by which field they are read from.
     */
    String DOWNLOADCOND_Y = "1";
    /**
     * Same value as PARAM_MAINENTITYUNIQUEVAL below, so both names address one key; in a shared
     * map, a write through either overwrites the other.
     */
    String FIELD_MAIN_ENTITY_UNIQUE = "mainentityuniqueval";
    String FIELD_APPLY_SCOPE = "applyscope";
    String FIELD_ALLOCATIONPOLICY = "allocationpolicy";
    String KEY_OBJECT_TAB = "objtabap";
    String KEY_APPLY_SCOPE_TAB = "tabap";

    // 树形实体
    String TREE_ENTRY_ENTITY = "treeentryentity";
    // 自定义字段分录
    String CUSFIELD_ENTRY_ENTITY = "cusfieldentryentity";
    // 作用范围树形分录
    String TPL_TREE_ENTRY_ENTITY = "tpltreeentryentity";
    String FIELD_CHILD_ENTITY_ID = "childentity";
    String FIELD_ENTITYNAME = "tplentityname";
    /**
     * The value is "fieldnumber"; FIELD_CONDENTITY likewise holds "condentitynumber".
     */
    String FIELD_ENTITYNUMBER = "fieldnumber";
    String FIELD_FIELDNAME = "fieldname";
    String FIELD_CUSFIELDNAME = "cusfieldname";
    String FIELD_CUSFIELD = "cusfieldid";
    // 树形实体,默认字段
    String FIELD_DEFFIELDNAME = "deffieldname";
    String FIELD_DEFFIELDNUMBER = "deffieldnumber";
    String FIELD_DEFFIELDVALNAME = "deffieldvalname";
    String FIELD_DEFFIELDVALPROP = "deffieldvalprop";
    String FIELD_ENTITYDESCRIPTION = "entitydescription";
    /**
     * The only value here starting with $ and ending in an underscore, which keeps it apart from
     * the plain lowercase field keys.
     */
    String DEFVAL_FLAG = "$dynamicFlag_";
    String FIELD_DISPLAYNAME = "displayname";
    String FIELD_DEFVALPROP = "defvalprop";
    String FIELD_DEFVALNAME = "defvalname";
    String FIELD_ISIMPORT = "isimport";
    String FIELD_ISMUSTINPUT = "ismustinput";
    String FIELD_IMPTATTR = "imptattr";
    String FIELD_EXPTATTR = "exptattr";
    /**
     * Temporary counterparts of the import and export attribute keys, each the base key with
     * "temp" appended.
     */
    String FIELD_IMPTATTR_TEMP = "imptattrtemp";
    String FIELD_EXPTATTR_TEMP = "exptattrtemp";
    String FIELD_ISDOWNLOADCOND = "isdownloadcond";
    String FIELD_ISCONDGETDATA = "iscondgetdata";
    String FIELD_DOWNCONDITION = "downcondition";
    String FIELD_FIELDIMPORTDESC = "fieldimportdesc";
    String FIELD_ISFIELD = "isfield";
    String FIELD_ISCUSFIELD = "iscusfield";
    String FIELD_ISCHECKED = "ischecked";
    String FIELD_CONTROLFIELD = "controlfield";

    String FLEX_LOCALUPLOAD_REMIND = "localuploadremind";
    String PANEL_ATTACHMENT_CUSTOMTPL = "advconapcustomtpl";
    String PANEL_ATTACHMENT_EXPTPL = "advconapexptpl";
    String PANEL_ATTACHMENT_DESCSHEET = "advconapdescsheet";

    String FIELD_METAVERSION = "metaversion";
    String FIELD_SOURCE ="source";
    String FIELD_ISSHEET = "issheet";
    String FIELD_SHEETBDFIELDS = "sheetbdfields";
    String FIELD_SHEETBDFIELDNAMES = "sheetbdfieldnames";
    String FIELD_HIDELOGOTYPELINEFLAG="hidelogotypelineflag";

    // 传参
    String PARAM_BIND_ENTITY_ID = "entityId";
    /**
     * The query entity id is passed under a separate key from PARAM_BIND_ENTITY_ID, so the two can
     * carry different values.
     */
    String PARAM_BIND_QUERY_ENTITY_ID = "queryentityId";
    String PARAM_ENTITYFIELDMAP = "entityFieldMap";
    String PARAM_BIND_ENTITY_DATA = "datamap";
    String PARAM_CONDITION_PAGEDATA = "conditionPageData";
    String PARAM_OPERATIONSTATUS = "operationStatus";
    // 传导入参
    String PARAM_BIND_ISIMPORT = "isImport";
    String PARAM_CHECKEDFIELD = "checkedField";
    String PARAM_BIND_ISOPEN = "isOpen";
    String PARAM_BIND_ISCLEAR = "isClear";
    // 判断是否可以编辑
    String PARAM_BIND_CANEDIT = "canEdit";
    String PARAM_BIND_BASECANEDIT = "baseCanEdit";
    String PARAM_BIND_ISDOWNLOADCOND = "isDownloadCond";
    /**
     * Equal to FIELD_MAIN_ENTITY_UNIQUE above.
     */
    String PARAM_MAINENTITYUNIQUEVAL = "mainentityuniqueval";
    String PARAM_FIELDJSON = "fieldJson";
    String PARAM_CONDFIELDJSON = "condfieldJson";
    String PARAM_BTN = "btn";
    String PARAM_DOWNCOND = "downcond";

    /**
     * Form identifiers share the "hies_" prefix, unlike the other keys here.
     */
    String FORM_TPL_CONF = "hies_entry_tpl";
    String FORM_TPL_FIELD_CONF = "hies_entrytplfieldconf";


    // 缓存
    String CACHE_KEY_TAB_PAGE = "tabPage";
    String CACHE_KEY_TAB_PAGE_ID = "tabPageId";
    // 赋值界面控件ID
    String KEY_ASSIGN = "assign";

    String KEY_TITLEAPANEL = "titleapanel";
    String KEY_TPLTABAP = "tpltabap";
    String KEY_BASEINFOAP = "baseinfoap";
    /**
     * The scope tab key is the generic control id "tabpageap2", separate from KEY_APPLY_SCOPE_TAB
     * ("tabap").
     */
    String KEY_TPLSCOPE = "tabpageap2";

    String CONDENTRYENTITY = "condentryentity";
    String FIELD_CONDNUMBER = "condnumber";
    String FIELD_CONDNAME = "condname";
    String FIELD_NEEDDISABLE = "needdisable";
    String FIELD_CONDENTITY = "condentitynumber";
    String FIELD_CONDITIONFIELD = "conditionfield";
    String FIELD_DOWNCONDITIONNAME = "downconditionname";
    String FIELD_DOWNCONDITIONVAL = "downconditionval";
    String FIELD_CUSTOMPAGE_VAL = "custompageval";
    String FIELD_CUSTOMPAGE_NAME ="custompagename";
    String FIELD_TPLSCOPE = "tplscope";
    String FIELD_TPLGENMODE="tplgenmode";

    String BTN_CONFIGFIELDCOND = "configfieldcond";
    String BAR_ORG_ROLE_NEW = "org_role_new";
    String BAR_ORG_ROLE_DEL = "org_role_del";
    String ENTRY_ORGROLELIST ="orgrolelist";
    String ATTPANELAP_CUSTOMTPL ="attpanelapcustomtpl";
    /**
     * Holds the generic panel id "flexpanelap5", so renaming that panel control requires changing
     * this value.
     */
    String DEFFIELD_PANELAP ="flexpanelap5";
}
