/*
 * Drives the template settings form for a main entity and one of its entry entities. Each data
 * event and any change to entity or entrytype rebuilds the "mainentityuniqueval" combo:
 * resetMainEntityUniqueVal reads the chosen entity, loadImportField4Combo collects the entry's
 * importable key fields, and sortKeyFieldItems orders them. initTemplateType and initUnique set
 * the must-input flags of importtype and mainentityuniqueval from tmpltype and importtype.
 * beforeItemClick checks those fields before save or save-and-new. beforeF7Select limits the
 * entity picker to numbers from getBillNumbers.
 */
package kd.hrmp.hies.entry.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRMultiEntityImptUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.TemplateConfConst;
import kd.hrmp.hies.entry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.entry.common.util.TemplateFormCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *处理主实体设置页面的事件
 */
public class TemplateAddSubEntityPlugin extends HRBaseDataCommonEdit implements BeforeF7SelectListener, TemplateConfConst {

    private static final Log LOG = LogFactory.getLog(TemplateAddSubEntityPlugin.class);

    /**
     * Maximum string length of the stored "mainentityuniqueval" value; longer values cancel save
     * in beforeItemClick.
     */
    private static final int ENTITY_UNIQUE_VAL = 500;
    /**
     * Operation key of save-and-new; beforeItemClick validates it like save, and afterDoOperation
     * matches it against the original key.
     */
    private static final String KEY_OPKEY = "saveandnew";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Hooking this plugin onto the entity field is what makes beforeF7Select run when the
        // entity picker opens.
        BasedataEdit mainEntityBaseData = this.getView().getControl("entity");
        mainEntityBaseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        //处理下拉框数据
        String entryEntityKey = (String) this.getModel().getValue("entrytype");
        // The combo items are set on the control, not stored in the model, so create, load and
        // copy each rebuild them from the current entity and entrytype.
        resetMainEntityUniqueVal(entryEntityKey);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        //处理下拉框数据
        String entryEntityKey = (String) this.getModel().getValue("entrytype");
        //初始化选中分录依赖
        this.resetMainEntityUniqueVal(entryEntityKey);
    }

    @Override
    public void afterCopyData(EventObject e) {
        //处理下拉框数据
        String entryEntityKey = (String) this.getModel().getValue("entrytype");
        //初始化选中分录依赖
        this.resetMainEntityUniqueVal(entryEntityKey);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the must-input flags match the tmpltype and importtype values just
        // shown.
        this.initTemplateType();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //保存并新增时,删除tab页
        if ((formOperate instanceof SaveAndNew) && StringUtils.equals(KEY_OPKEY, ((SaveAndNew) formOperate).getOriOperateKey())
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // The tab page is removed only when save-and-new started as "saveandnew" and reported
            // success; a failed save keeps it.
            TemplateFormCommonUtil.removeTabPage(this.getView());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only save and save-and-new are validated; every other item passes untouched.
        if (!"save".equals(evt.getOperationKey()) && !KEY_OPKEY.equals(evt.getOperationKey())) {
            return;
        }
        // 模板类型需判断导入归档标识
        boolean isImport = "IMPT".equals(this.getModel().getValue("tmpltype"));
        Object importType = this.getModel().getValue("importtype");
        // An import template (tmpltype "IMPT") needs importtype; the message names the field by
        // its display name, and the click is cancelled.
        if (isImport && Objects.isNull(importType)) {
            String importTypeName = ((ComboEdit) this.getView().getControl("importtype")).getProperty().getDisplayName().getLocaleValue();
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("请填写%s。", HiesEntryRes.TemplateAddSubEntityPlugin_9.resId(),
                            "hrmp-hies-entry", new Object[0]), importTypeName));
            evt.setCancel(true);
            return;
        }
        Object entityUnique = this.getModel().getValue("mainentityuniqueval");
        // canEdit only affects the empty check below, not the length check.
        boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(this.getModel());
        //"需更新记录识别字段"长度限制校验,长度不能超过500
        if (Objects.nonNull(entityUnique) && entityUnique.toString().length() > ENTITY_UNIQUE_VAL) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("“需更新记录识别字段”超过最大长度限制。", HiesEntryRes.TemplateAddSubEntityPlugin_1.resId(),
                            "hrmp-hies-entry", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // An empty identifying field blocks save only for import templates where the helper
        // reports the field as editable.
        if (Objects.isNull(entityUnique) && isImport && canEdit) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请填写“需更新记录识别字段”。", HiesEntryRes.TemplateAddSubEntityPlugin_8.resId(),
                            "hrmp-hies-entry", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        switch (propName) {
            case "entity":
                // Passing "" makes loadImportField4Combo treat the entry key as blank, so a new
                // entity empties the combo until an entrytype is chosen again.
                resetMainEntityUniqueVal("");
                break;
            case "entrytype":
                // The new entry key is read from the first change row and drives the combo reload.
                String newValue = (String) changeSet[0].getNewValue();
                //处理下拉框数据
                resetMainEntityUniqueVal(newValue);
                break;
            case "tmpltype":
                this.initTemplateType();
                break;
            case "importtype":
                // An importtype change only re-evaluates whether the identifying field is
                // required.
                this.initUnique();
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "entity")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("实体选择列表", HiesEntryRes.TemplateAddSubEntityPlugin_10.resId(),
                    "hrmp-hies-entry", new Object[0]));
            // The picker list is narrowed to entity numbers whose model type is accepted by
            // getBillNumbers.
            showParameter.getListFilterParameter().setFilter(new QFilter("number", "in", getBillNumbers()));
        }
    }

    /**
     * 分录实体切换/初始化,需要重置需动态改变的下拉框数据
     * @param entryEntityKey
     */
    private void resetMainEntityUniqueVal(String entryEntityKey) {
        // With no entity chosen, the combo is emptied; otherwise the entity's number selects the
        // metadata to read.
        ComboEdit combo = getControl("mainentityuniqueval");
        Object mainEntityTmplObj = this.getModel().getValue("entity");
        if (Objects.isNull(mainEntityTmplObj)) {
            combo.setComboItems(Collections.emptyList());
        } else {
            DynamicObject mainEntityTmplDyo = (DynamicObject) mainEntityTmplObj;
            String entityNumber = mainEntityTmplDyo.getString("number");
            loadImportField4Combo(entityNumber, entryEntityKey, combo);
        }
    }

    /**
     * 根据引入实体填充下拉框
     * @param billFormId
     * @param entryEntityKey
     * @param combo
     */
    private void loadImportField4Combo(String billFormId, String entryEntityKey, ComboEdit combo) {
        // A blank entry key empties the combo before any metadata is read.
        if (StringUtils.isBlank(entryEntityKey)) {
            combo.setComboItems(Collections.emptyList());
            return;
        }
        // Items are gathered in this order: primary key first, then the entry's fields in map
        // order, later reordered by sortKeyFieldItems.
        List<ComboItem> keyFieldItems = Lists.newArrayListWithExpectedSize(16);
        //MainEntityType:用于获取分录实体集合及主组织
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // 再次看是否有业务端不需要模板导入的字段 判断标准为EntityMetadata
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity), MetaCategory.Entity);
        // Runtime metadata items are filtered to importable fields; only properties matching one
        // of these pass the isPropertyImport check in the loop.
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        List<EntityItem<?>> newItems = entityItems.stream()
                .filter(item -> item instanceof Field && HRMultiEntityImptUtil.isValid((Field<?>) item)).collect(Collectors.toList());
        EntityType entryEntityType = entityType.getAllEntities().get(entryEntityKey);
        Map<String, IDataEntityProperty> allFields = entryEntityType.getFields();
        // The entry's primary key becomes the "内码" item so records can be matched by internal id.
        DynamicProperty primaryKey = (DynamicProperty) entryEntityType.getPrimaryKey();
        //内码
        if (ObjectUtils.isNotEmpty(primaryKey)) {
            String name = primaryKey.getName();
            // A bare key name is qualified with its parent entity, e.g. "id" in "entryentity"
            // becomes "entryentity.id"; setName changes the property object itself, and the dot
            // check stops a later call from prefixing it twice.
            if (!name.contains(".")) {
                name = primaryKey.getParent().getName() + "." + name;
                primaryKey.setName(name);
            }
            keyFieldItems
                    .add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", HiesEntryRes.TemplateAddSubEntityPlugin_0.resId(),
                            "hrmp-hies-entry", new Object[0])), name));
        }
        // With no fields and no primary-key item there is nothing to offer, so the combo is
        // emptied.
        if (ObjectUtils.isEmpty(allFields) && CollectionUtils.isEmpty(keyFieldItems)) {
            combo.setComboItems(Collections.emptyList());
            return;
        }
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty prop = entry.getValue();
            //排除不支持作为唯一字段的类型
            if (MethodUtil.ignoreUniqueValField(prop)) {
                continue;
            }
            //非实体定义的字段排除
            if (!HRMultiEntityImptUtil.isPropertyImport(newItems, prop)) {
                continue;
            }
            if (prop.getName() != null) {
                keyFieldItems.add(new ComboItem(prop.getDisplayName(), prop.getName()));
            }
        }
        if (!keyFieldItems.isEmpty()) {
            //主组织和单据编号移到内码之后
            sortKeyFieldItems(keyFieldItems, entityType);
            // Wrapping in a LinkedHashSet drops repeated items while keeping their order.
            combo.setComboItems(Lists.newArrayList(Sets.newLinkedHashSet(keyFieldItems)));
        }
    }

    /**
     *主组织和单据编号移到内码之后
     *
     * @param keyFieldItems
     * @param entityType
     */
    private void sortKeyFieldItems(List<ComboItem> keyFieldItems, MainEntityType entityType) {
        // orgKey stays "" when the entity has no main org, so no item is matched as the org.
        String orgKey = "";
        if (entityType != null && entityType.getMainOrg() != null) {
            orgKey = entityType.getMainOrg();
        }
        int orgIndex = 0;
        int billNoIndex = 0;
        boolean hasOrg = false;
        boolean hasBillNo = false;
        // Records where the main org and "billno" sit; the else-if keeps one item from counting as
        // both.
        for (int i = 0; i < keyFieldItems.size(); i++) {
            ComboItem comboItem = keyFieldItems.get(i);
            if (HRStringUtils.isNotEmpty(orgKey) && HRStringUtils.equals(orgKey, comboItem.getValue())) {
                orgIndex = i;
                hasOrg = true;
            } else if (HRStringUtils.equals("billno", comboItem.getValue())) {
                billNoIndex = i;
                hasBillNo = true;
            }
        }
        // Moves the org to index 1, after the primary key at 0. E.g. [pk, a, billno, org]: org
        // index 3 is inserted at 1, giving [pk, org, a, billno, org]; removing index 4 gives [pk,
        // org, a, billno].
        if (hasOrg) {
            keyFieldItems.add(1, keyFieldItems.get(orgIndex));
            keyFieldItems.remove(orgIndex + 1);
            // 组织前移后,位于其前面的单据编号下标后移一位
            if (billNoIndex >= 1 && billNoIndex < orgIndex) {
                billNoIndex++;
            }
        }
        if (hasBillNo) {
            // billno goes right after the org, or to index 1 without one: [pk, org, a, billno]
            // becomes [pk, org, billno, a, billno], then index 4 is removed, giving [pk, org,
            // billno, a].
            keyFieldItems.add(hasOrg ? 2 : 1, keyFieldItems.get(billNoIndex));
            keyFieldItems.remove(billNoIndex + 1);
        }
    }

    /**
     * importtype is required only for import templates; initUnique then updates the identifying
     * field's flag.
     */
    private void initTemplateType() {
        boolean isImportTpl = "IMPT".equals(this.getModel().getValue("tmpltype"));
        ((ComboEdit) this.getControl("importtype")).setMustInput(isImportTpl);
        this.initUnique();
    }

    /**
     * 需更新记录识别字段,是否必填
     *
     */
    private void initUnique() {
        // The identifying field is required only for import templates whose import type is not a
        // "new" category, e.g. an export template never requires it.
        boolean isImportTpl = "IMPT".equals(this.getModel().getValue("tmpltype"));
        String importType = (String) this.getModel().getValue("importtype");
        boolean isNew = OprCategory.isNew(importType);
        // 如果选择的导入标识为“新增”时，“模板不需要配置需更新识别字段”
        boolean isUniqueMust = !isNew && isImportTpl;
        ((ComboEdit) this.getControl("mainentityuniqueval")).setMustInput(isUniqueMust);
    }

    /**
     *获取可选择的实体编码
     * @return
     */
    private List<String> getBillNumbers() {
        // Queries entity numbers of base-form, bill-form and query-list models from
        // bos_entityobject, ordered by bizappid.
        String fields = "number";
        String orderby = "bizappid asc";
        QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter[] filters = new QFilter[4];
        filters[0] = modelTypeFilter;
        DataSet ds = ORM.create().queryDataSet("bos_entityobject", "bos_entityobject", fields,
                filters, orderby);
        List<String> billNumbers = new ArrayList<>();
        // The finally block closes the DataSet even if reading a row throws.
        try {
            for (Row row : ds) {
                billNumbers.add(row.getString("number"));
            }
        } finally {
            ds.close();
        }
        // The whole number list is logged at info level on each call.
        LOG.info("TemplateAddSubEntityPlugin.getBillNumbers billNumbers:{}", billNumbers);
        return billNumbers;
    }

    /**
     * Returns true only for fields marked importable that are none of the listed status, checkbox,
     * radio, modifier, picture, avatar, icon, attachment or print-count types.
     */
    public static boolean isValid(final Field<?> field) {
        return field.getFeatures().isImportable() && !(field instanceof BillStatusField)
                && !(field instanceof CheckBoxField) && !(field instanceof RadioField)
                && !(field instanceof RadioGroupField) && !(field instanceof ModifierField)
                && !(field instanceof PictureField) && !(field instanceof UserAvatarField)
                && !(field instanceof IconField) && !(field instanceof AttachmentCountField)
                && !(field instanceof AttachmentField) && !(field instanceof PrintCountField);
    }
}
