/*
 * Drives a tree-shaped entry grid ("treeentryentity") that lists an entity's fields for an import
 * or export template. beforeBindData reads the show parameter's custom params, sets which columns
 * are visible and builds the tree rows through TemplateEntityFieldUtil. click opens modal
 * sub-forms for the display field, the default value and the export properties, and closedCallBack
 * writes what they return back into the clicked row. propertyChanged pushes checkbox values down
 * to child rows (checkChildren) and up to parent rows (checkParent). Most edits are also mirrored
 * into the parent view's first-level entry through TemplateFormCommonUtil.updateParentEntry, and
 * the parent view's model supplies "tmpltype", "importtype", "entity" and "mainentityuniqueval".
 */
package kd.hrmp.hies.entry.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.dto.DisplayField;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.TemplateConfConst;
import kd.hrmp.hies.entry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.entry.common.util.TemplateFormCommonUtil;

/**
 * @description 模板实体字段配置表单插件
 */
public class TemplateFieldConfPlugin extends HRDynamicFormBasePlugin implements TemplateConfConst {
	/**
	 * Logs a warning when stored entitydescription JSON fails to parse, and info traces of the old
	 * and new attribute values when import or export attributes are restored.
	 */
	private static final Log LOGGER = LogFactory.getLog(TemplateFieldConfPlugin.class);
	/**
	 * Compared, ignoring case, with the show parameter's status name in beforeClick and click, so
	 * clicks do nothing in view status.
	 */
	private static final String STATUS_VIEW = "VIEW";
	/**
	 * closedCallBack matches this action id with equals, while the row-bound ids
	 * "entitydescription_<row>" and "defvalname_<row>" are matched with contains.
	 */
	private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";
	
	/**
	 * Reads the opening form's custom params, configures the grid's columns and builds the field
	 * tree before data binding. The Boolean params are unboxed below (setVisible, the & test,
	 * !isClear), so isImport, isDownloadCond and isClear must be present or a NullPointerException
	 * is thrown.
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
		Boolean isImport = (Boolean)this.getView().getFormShowParameter().getCustomParam("isImport");
		Boolean isOpen = (Boolean) this.getView().getFormShowParameter().getCustomParam("isOpen");
		Boolean isClear = (Boolean) this.getView().getFormShowParameter().getCustomParam("isClear");
		Boolean canEdit = (Boolean) this.getView().getFormShowParameter().getCustomParam("canEdit");
		Boolean baseCanEdit = (Boolean) this.getView().getFormShowParameter().getCustomParam("baseCanEdit");
		Boolean isDownloadCond = (Boolean) this.getView().getFormShowParameter().getCustomParam("isDownloadCond");
		String uniqueval =(String) this.getView().getFormShowParameter().getCustomParam("mainentityuniqueval");
		String operationStatus =(String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
		String dataMapString =(String) this.getView().getFormShowParameter().getCustomParam("datamap");
		
		// datamap arrives as JSON text and is parsed into nested LinkedHashMaps, which keep the
		// JSON key order; the result goes to both the tree builder and resetCustomStyles.
		LinkedHashMap<String, LinkedHashMap<String, Object>> dataMap =
				JSON.parseObject(dataMapString,
		                new TypeReference<LinkedHashMap<String, LinkedHashMap<String, Object>>>() {
		                }, new Feature[0]);


		IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Import-only columns are shown only for an import template, and the export attribute
        // column only for an export one.
        this.getView().setVisible(isImport, new String[] {
                "ismustinput", "iscondgetdata", "fieldimportdesc",
                "imptattr", "flexpanelap5" });
        this.getView().setVisible(isImport, new String[] {
                "issheet", "sheetbdfieldnames" });
        this.getView().setVisible(!isImport, new String[] {  "exptattr" });
        // The non-short-circuit & of the two unboxed flags shows "isdownloadcond" only when both
        // are true.
        this.getView().setVisible(isDownloadCond&isImport, new String[] {"isdownloadcond"});
        TemplateEntityFieldUtil templateFieldUtil = new TemplateEntityFieldUtil();
        // The context bundles the view, the entity number, the tree entry key, the edit flags, the
        // uniqueness value and dataMap; buildBillTreeFieldsExt fills the tree rows from it.
        EntityFieldContext entityFieldContext = new EntityFieldContext(view, entityNumber, "treeentryentity", isImport,
        		isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
        templateFieldUtil.buildBillTreeFieldsExt(entityFieldContext);
        // 未清空时重置自定义样式
        if (!isClear){
        	// Custom styles are reapplied only when the caller did not ask for a cleared form.
        	templateFieldUtil.resetCustomStyles(view, model, "treeentryentity", entityNumber, dataMap, isImport);
        }
        // valueOf needs the exact name of an OperationStatus constant; any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        view.setStatus(OperationStatus.valueOf(operationStatus));
        // 查看状态时隐藏操作列
        view.setVisible(!OperationStatus.VIEW.toString().equals(operationStatus), new String[] {
                "operationcolumnap"});
	}
	/**
	 * Registers this plugin as the click listener of the three text edits, and of the label when
	 * the form has one.
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
        TextEdit entityUniqueNameText = this.getView().getControl("displayname");
        TextEdit defvalNameText = this.getView().getControl("defvalname");
        TextEdit exptattrText = this.getView().getControl("exptattr");
        Label lblconfigdefaut = this.getView().getControl("lblconfigdefaut");
        entityUniqueNameText.addClickListener(this);
        exptattrText.addClickListener(this);
        defvalNameText.addClickListener(this);
        // getControl may return null for the label, so it is checked here; the three text edits
        // above are used without a check and must exist on the form.
        if (Objects.nonNull(lblconfigdefaut)) {
        	lblconfigdefaut.addClickListener(this);
        }
	}
	
	/**
	 * Runs before a click is handled. It cancels clicks on the "isimport" and "ismustinput" cells
	 * of the tree entry, but only when the form is not in view status and at least one row is
	 * selected.
	 */
	public void beforeClick(BeforeClickEvent evt) {
		super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
        	TextEdit source = (TextEdit)evt.getSource();
            String entryKey = source.getEntryKey();
            // 查看状态不处理
            if (source.getView().getFormShowParameter().getStatus().name().equalsIgnoreCase(STATUS_VIEW)) {
            	 return;
            }
            // Only cells of the tree entry are handled; text edits outside that entry pass through
            // without being cancelled.
            if ("treeentryentity".equals(entryKey)) {
            	EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                String fieldKey = source.getKey();
                if (HRStringUtils.equals("isimport", fieldKey) || HRStringUtils.equals("ismustinput", fieldKey)) {
                	// 导入、必须输入字段不响应点击
                    evt.setCancel(true);
                }
            }
        }
	}
	
	/**
	 * Routes a click on a tree entry text edit to the matching sub-form, using the first selected
	 * row. It does nothing in view status or when no row is selected.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof TextEdit) {
        	TextEdit source = (TextEdit)evt.getSource();
            String entryKey = source.getEntryKey();
            if (source.getView().getFormShowParameter().getStatus().name().equalsIgnoreCase(STATUS_VIEW)) {
            	return;
            }
            if ("treeentryentity".equals(entryKey)) {
            	EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                // With several rows selected, only the first selected index is used as the target
                // row.
                int rowNum = selectRows[0];
                String fieldKey = source.getKey();
                // 显示系统字段名称 
                if (HRStringUtils.equals("displayname", fieldKey)) {
                	openDisplayField(rowNum, source);
                } else if (HRStringUtils.equals("exptattr", fieldKey)) {
                	// Opens the export property selection form for an export template's reference
                	// attribute.
                	TemplateExportAttrUtil.showSelectExportPropForm(this.getView(), this);
                } else if (HRStringUtils.equals("defvalname", fieldKey)) {
                	showDefValForm(rowNum, source);
                }
            }
        }
	}
	
	/**
	 * Opens the modal default value editor for the given row. Rows whose "isfield" is false, such
	 * as grouping rows, are skipped. The callback id carries the row, e.g. row 3 gives
	 * "defvalname_3", which closedCallBack splits on "_" to find the row again.
	 */
	private void showDefValForm(int rowNum, TextEdit source) {
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject entity =  this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String entityNumber = entity.getString("childentity");
        // 添加字段默认值
        String fieldNumber = entity.getString("fieldnumber");
        String fieldName = entity.getString("fieldname");
        Boolean isField = entity.getBoolean("isfield");
        if (!isField) {
        	return;
        }
        FormShowParameter showParameter = new FormShowParameter();
    	// The row's field name fills the %s placeholder of the localized caption.
    	showParameter.setCaption(ResManager.loadKDString("%s字段默认值配置", HiesEntryRes.TemplateFieldConfPlugin_1.resId(), "hrmp-hies-entry", fieldName));
    	showParameter.setFormId("hies_fielddefaultval");
    	showParameter.getCustomParams().put("childentity", entityNumber);
    	showParameter.getCustomParams().put("fieldnumber", fieldNumber);
    	// The row's current default value is passed in, so the editor can start from it.
    	showParameter.getCustomParams().put("defvalprop", entity.getString("defvalprop"));
    	showParameter.getOpenStyle().setShowType(ShowType.Modal);
    	StyleCss styleCss = new StyleCss();
    	styleCss.setWidth("600");
    	styleCss.setHeight("300");
    	showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The row number in the action id is the only link between the callback and the row;
        // closedCallBack parses it back with Integer.parseInt.
        showParameter.setCloseCallBack(new CloseCallBack(TemplateFieldConfPlugin.this, "defvalname_" + rowNum));
        this.getView().showForm(showParameter);
	}
	
	/**
	 * Opens the display field picker for a system field row. It builds the candidate list from the
	 * entity metadata according to the parent template type and passes it as JSON. Nothing opens
	 * when the list comes back empty.
	 */
	private void openDisplayField(int rowNum, TextEdit source) {
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject entity =  this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String entityNumber = entity.getString("childentity");
        // 显示字段对应的系统字段
        String fieldNumber = entity.getString("fieldnumber");
        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isField = entity.getBoolean("isfield");
        boolean isCusField = entity.getBoolean("iscusfield");
        // Only real, non-custom fields proceed; custom fields and non-field rows return here.
        if (!(isField && !isCusField)) {
        	//手工录入的属性信息不能设置导入字段名称
        	return;
        }
        // 实体属性
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // If fieldnumber is not among the entity's fields, property is null; both list builders
        // then fail every instanceof check and fall to their single plain-field entry.
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        
        List<DisplayField> displayFieldList = new LinkedList<>();
        // A template type other than IMPT or EXPT leaves the list empty, so the method returns
        // below without opening a form.
        if ("IMPT".equalsIgnoreCase(tmpltype)) {
        	
        	// 导入属性
            displayFieldList = getImptDisplayField(property, entity);
        }
        
        if ("EXPT".equalsIgnoreCase(tmpltype)) {
        	// 引用属性
        	displayFieldList = getExptDisplayField(property, entity);
        }
        
        if (CollectionUtils.isEmpty(displayFieldList)) {
        	return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_displayfield");
        // The picker receives the candidates as a JSON string under "fieldJson"; its result comes
        // back through the "entitydescription_<row>" callback.
        String displayFieldJson = SerializationUtils.toJsonString(displayFieldList);
        showParameter.getCustomParams().put("fieldJson", displayFieldJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(TemplateFieldConfPlugin.this, "entitydescription_" + rowNum));
        this.getView().showForm(showParameter);
	}

	/**
	 * Reacts to cell edits. It cascades checkbox values through the tree, keeps displayname and
	 * entitydescription aligned, clears descriptions when an attribute changes, and mirrors most
	 * tree entry edits to the parent view's first-level entry.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs args) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        String propertyName = args.getProperty().getName();
        // The temp columns hold stashed attribute values; returning early keeps them out of the
        // cascades and out of the parent entry.
        if ("imptattrtemp".equalsIgnoreCase(propertyName) || "exptattrtemp".equalsIgnoreCase(propertyName)) {
        	// 忽略更新
        	return;
        }
        String entryEntity = args.getProperty().getParent().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change in the change set is handled, so a change touching several rows
        // acts on the first row only.
        Object newValue = changeSet[0].getNewValue();
        int row = args.getChangeSet()[0].getRowIndex();
        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);
        // This flag means "the changed property is isimport", not "the template is an import
        // template"; isImportTpl carries the template type.
        boolean isImport = "isimport".equalsIgnoreCase(propertyName);
        boolean isMustInput = "ismustinput".equalsIgnoreCase(propertyName);
        boolean isDownloadCond =  "isdownloadcond".equals(propertyName); // 下载数据模板是否携带条件
        boolean isCondGetData =  "iscondgetdata".equals(propertyName); // 作为取数过滤条件
        boolean isDisplayName =  "displayname".equals(propertyName); //  系统字段名称
        // A system field name typed or set in displayname is copied into the field description of
        // the same row.
        if (isDisplayName) {
        	// 系统字段名称、显示在【字段说明】
        	model.setValue("entitydescription", newValue, row);
        }
        
        
        if (isMustInput) {
        	// 点击必须输入复选框，应当导入选中
			boolean val = (boolean) model.getValue(propertyName, row);
			// 字段联动导入属性
            boolean isField = Boolean.TRUE
                    .equals(model.getValue("isfield", row));
            if (!isField) {
            	// 字段勾选下级选中
                checkChildren(isImportTpl, model, proxy, propertyName, val, row);
            }
            checkParent(model, proxy, propertyName, val, row);
            // isImport is always false inside this branch, because propertyName is "ismustinput",
            // so this equals val: ticking must-input also ticks import on the row, its children
            // and its parents, while unticking leaves import unchanged.
            boolean isCheckMustInput =  !isImport && val;// 必填的时候选中导入
            if (isCheckMustInput) {
            	String syncPropertyName = "isimport"; // 联动同步的字段  
            	model.setValue(syncPropertyName, val, row);
            	if (!isField) {
            		// 字段勾选下级选中
                	checkChildren(isImport, model, proxy, syncPropertyName, val, row);
            	}
            	checkParent(model, proxy, syncPropertyName, val, row);
            }
		}
		
        // These two flags use case-sensitive equals, unlike the other property checks, and are
        // cascaded down and up with no children skipped, because isImport is false here.
        if (isDownloadCond||isCondGetData) {
       	 	// 作为取数过滤条件/下载数据模板是否携带条件
			boolean val = (boolean) model.getValue(propertyName, row);
            boolean isField = Boolean.TRUE
                    .equals(model.getValue("isfield", row));
            if (!isField) {
                checkChildren(isImport, model, proxy, propertyName, val, row);
            }
            checkParent(model, proxy, propertyName, val, row);
		}
        IFormView view = this.getView();
        // 导入属性、引用属性发生改变、清空字段说明
        if ("imptattr".equalsIgnoreCase(propertyName) || "exptattr".equalsIgnoreCase(propertyName)) {
        	model.setValue("displayname", "", row);
        	// 导入字段说明
        	model.setValue("entitydescription", "", row);
        	if ("treeentryentity".equals(entryEntity)) {
        		// 同步到上级分录
        		TemplateFormCommonUtil.updateParentEntry(view, row, "entitydescription",  "");
        	}
        }

        // Every other tree entry change, including the cascaded ones made by setValue above, is
        // forwarded to the parent entry at the same row index.
        if ("treeentryentity".equals(entryEntity)) {
        	// 字段名称、字段标识不能编辑， 这里不处理
        	if("fieldnumber".equals(propertyName) 
        		   || "fieldname".equals(propertyName)) {
        		return;
        	}
        	TemplateFormCommonUtil.updateParentEntry(view, row, propertyName,  newValue);
        }
    }
	
	

	/**
	 * Enables or disables the display name, import description and default value cells of one row
	 * together.
	 */
	private void changeFieldEnable(boolean val, IDataModel model, int row, String tmpltype) {
	    this.getView().setEnable(val, row, new String[]{"displayname", "fieldimportdesc", "defvalname"});
	}

	/**
	 * Walks upward from a row to keep parent checkboxes aligned with their children. The parent is
	 * the earlier row whose id equals this row's pid. A differing parent is changed only when
	 * ticking leaves all its direct children ticked, or unticking leaves at least one unticked.
	 * E.g. with 3 children, 2 ticked, ticking the third gives checkCount 3 == totalCount 3, so the
	 * parent is ticked; unticking one gives 2 < 3, so it is unticked.
	 */
	private void checkParent(IDataModel model, IClientViewProxy proxy, String propertyName, boolean val, int row) {
		// 向上查找所有父节点
		long parentEntryId = (long) model.getEntryRowEntity("treeentryentity", row)
                .get("pid");
		for (int i = row - 1; i >= 0; i--) {
			long entryId = (long) model.getEntryRowEntity("treeentryentity", i)
					.get("id");
			if (parentEntryId == entryId) {
				boolean parentVal = (boolean) model.getValue(propertyName, i);
				if (val != parentVal) {
					// 找到父节点，并修改其选中状态
					int totalCount = 0;// 满足条件的子节点
					int checkCount = 0;
					int count = model.getEntryRowCount("treeentryentity");
					// Children are found by scanning every row after the parent for a matching
					// pid, so they need not be contiguous, but they must come after the parent.
					for (int j = i + 1; j < count; j++) {
						if (entryId == (long) model.getEntryRowEntity("treeentryentity", j)
								.get("pid")) {
							totalCount++;
							if (Boolean.TRUE.equals(model.getValue(propertyName, j))) {
								checkCount++;
							}
						}
					}
					// A parent with no children in the rows below it is left unchanged, and the
					// search stops.
					if (totalCount > 0) {
						if (!((val && checkCount == totalCount)
								|| (!val && checkCount < totalCount))) {
							return;
						}
					} else {
						return;
					}
					// The value is set between beginInit and endInit so the model takes it without
					// its usual change handling; update then pushes the cell state to the client,
					// and updateParentEntry mirrors it to the first-level entry.
					model.beginInit();
					model.setValue(propertyName, val, i);
					model.endInit();
					update(proxy, propertyName, val, i);
					TemplateFormCommonUtil.updateParentEntry(this.getView(), i, propertyName,  val);
					// Recursion carries the same check up from the parent to its own parent.
					checkParent(model, proxy, propertyName, val, i);
				}
			}
		}

	}
	
	/**
	 * Sets propertyName to val on every direct child that differs, then recurses into children
	 * that are not fields. The main entity's uniqueness list is read once for this row's entity.
	 * When isImport is true, children listed there keep their value for isimport and ismustinput.
	 */
	private void checkChildren(boolean isImport, IDataModel model,
            IClientViewProxy proxy, String propertyName, boolean val, int row) {
		long entryId = (long) model.getEntryRowEntity("treeentryentity", row)
                .get("id");
		String entityNumber = (String) model.getEntryRowEntity("treeentryentity", row)
                .get("childentity");
		IDataModel parentModel = this.getView().getParentView().getModel();
		String uniqueval = getMustInputField(entityNumber);
		int count = model.getEntryRowCount("treeentryentity");
		for (int i = row + 1; i < count; i++) {
			if (entryId == (long) model.getEntryRowEntity("treeentryentity", i)
					.get("pid")) {
				boolean childVal = (boolean) model.getValue(propertyName, i);
				if (val != childVal) {
					String fieldNumber = (String) model.getValue("fieldnumber", i);
					boolean isCusField = (boolean) model.getValue("iscusfield", i);
					// The uniqueness test applies only to the import and must-input checkboxes;
					// for every other property mustImport is false and no child is skipped.
					Boolean mustImport = "isimport".equals(propertyName)
	                        || "ismustinput".equals(propertyName) ?
	                        isMustInput(model, propertyName,
	                        uniqueval, entityNumber, i, fieldNumber) : false;
	                if (isImport && mustImport) {
	                    continue;
	                }
	                
					// This setValue is not wrapped in beginInit/endInit, unlike the parent update
					// in checkParent; update still sends the cell state to the client.
					model.setValue(propertyName, val, i);
					update(proxy, propertyName, val, i);
                    boolean isField = Boolean
                            .TRUE.equals(model.getValue("isfield", i));
                    if (!isField) {
                    	checkChildren(isImport, model, proxy, propertyName, val, i);
                    }
				}
			}
		}
	}

	/**
	 * Returns the uniqueness value recorded for the given entity number, or "" when the map has no
	 * entry for it. The map holds only the main entity, so child entities get "".
	 */
	private String getMustInputField(String entityNumber) {
		String uniqueVal = "";
		Map<String, Map<String, Object>> importTypeUniqueMap = getAllEntityUnique();
		for (Map.Entry<String, Map<String, Object>> entityEntry : importTypeUniqueMap.entrySet()) {
			if (entityEntry.getKey().equals(entityNumber)) {
				Map<String, Object> uniqueDataMap = entityEntry.getValue();
				uniqueVal 		= 	(String) uniqueDataMap.get("uniqueVal");
			}
		}
		return uniqueVal;
	}
	
	/**
     * 获取所有实体的唯一性及屏蔽的唯一性
     *
     */
    private Map<String, Map<String, Object>> getAllEntityUnique() {
        // Builds a map of entity number to uniqueness data from the parent model. It holds at most
        // the main entity, with "uniqueVal" from "mainentityuniqueval" and an empty "cancelUnique"
        // list, and is empty when the parent has no "entity" value.
        IDataModel model = this.getView().getParentView().getModel();
        //默认LinkedHashMap有顺序
        // 实体ID-> 唯一性 ，屏蔽的唯一性
        Map<String, Map<String, Object>> uniqueMap =  new LinkedHashMap<>(16);
        //导入数据类型
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        String entityNumber;
        if (Objects.nonNull(mainDyObj)) {
        	Map<String, Object> data;
            entityNumber = mainDyObj.getString("number");
            data = new HashMap<>(2);
            String value = (String) model.getValue("mainentityuniqueval");
            data.put("uniqueVal",  value);
            data.put("cancelUnique", new ArrayList<>());
            uniqueMap.put(entityNumber, data);
        }
        return uniqueMap;
    }
	/**
	 * Reports whether row i's field is in the uniqueness list. This needs the row's childentity to
	 * equal entityNumber, a non-blank uniqueval, and propertyName to be isimport or ismustinput.
	 * E.g. uniqueval "number,name" with fieldNumber "name" gives true. The split does not trim, so
	 * "number, name" would not match "name".
	 */
	private Boolean isMustInput(IDataModel model, String propertyName, String uniqueval, String entityNumber, int i,
                               String fieldNumber) {
		boolean isMustInput = false;
		String childEntity = (String) model.getValue("childentity", i);
    	//是否是导入或者必须输入字段
    	boolean isMustInputField = "isimport".equals(propertyName) || "ismustinput".equals(propertyName);
    	// 是否是主实体
    	if (StringUtils.equals(entityNumber, childEntity) && StringUtils.isNotBlank(uniqueval) && isMustInputField) {
    		for (String field : uniqueval.split(",")) {
    			if (StringUtils.isNotBlank(fieldNumber)) {
    				if (field.equals(fieldNumber)) {
    					isMustInput = true;
    				} 
    			}
    		}
		}
		return isMustInput;
	}

	/**
	 * Sends a client action named "u" that updates one cell state of the tree entry: row r, value
	 * v, field key k. Nothing is sent when the view has no client proxy.
	 */
	@SuppressWarnings("unchecked")
	private void update(IClientViewProxy proxy, String propertyName, boolean val, int i) {
        if (proxy == null) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", "treeentryentity");
        Map<String, Object> state = new HashMap<>();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }

	/**
	 * Handles the sub-form results. "entitydescription_<row>" stores the chosen display fields,
	 * "selectrefprops" stores the export reference properties, and "defvalname_<row>" stores a
	 * default value converted according to the field's property type.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The entitydescription test runs first and uses contains, so any action id containing
        // that text takes this branch.
        if (actionId.contains("entitydescription")) {
        	String[] keys = actionId.split("_");
        	DynamicObjectCollection dynColl = this.getModel().getEntryEntity("treeentryentity");
        	// The part after "_" is the row index; an id without a numeric second part throws an
        	// exception here.
        	int selectRowIndex = Integer.parseInt(keys[1]);
        	DynamicObject dynObject = dynColl.get(selectRowIndex);
        	// The callback row becomes the current row, and the reads and writes below use the
        	// current row index.
        	this.getModel().setEntryCurrentRowIndex("treeentryentity", selectRowIndex);
        	String newImportType = (String)this.getView().getParentView().getModel().getValue("importtype");
			boolean newCanEdit = (!"new".equals(newImportType) && !"updateandnew".equals(newImportType));
    		// The return data is a JSON object whose values are serialized LocaleString objects; a
    		// blank result leaves the row unchanged.
    		String returnData = (String)closedCallBackEvent.getReturnData();
    		if (StringUtils.isNotBlank(returnData)) {
    			IDataModel model = this.getModel();
    			int entryCurrentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
    			// 导入字段说明
    			ILocaleString entityDescription = new LocaleString();
    			entityDescription.setLocaleValue(returnData);
    			// The values are set inside beginInit/endInit. If propertyChanged ran for
    			// displayname, its branch would copy the comma-joined text over the
    			// entitydescription just stored.
    			model.beginInit();
    			model.setValue("entitydescription", entityDescription, entryCurrentRowIndex);
    			Map<String, String> map = SerializationUtils.fromJsonString(returnData, Map.class);
    			List<String> list = new ArrayList<String>(4);
    			// Collects each entry's value in the current locale and skips empty ones; e.g. two
    			// entries whose current-locale values are "A" and "B" make displayname "A,B".
    			map.values().forEach(x -> {
    				LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
    				if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
    					list.add(lang.getLocaleValue());
    				}
    			});
    			// 字段说明多语言转换为单一字段的展示，使用逗号分隔
				model.setValue("displayname", String.join(",", list), entryCurrentRowIndex);
	            model.endInit();
	            // The grid is refreshed explicitly so the values set in init mode appear on the
	            // client.
	            this.getView().updateView("treeentryentity");
	            
	            // 子实体分录统一更新字段说明
            	TemplateFormCommonUtil.refreshChildEntryFieldDisplay(getView());
            	// 更新当前第一级实体分录
            	TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "entitydescription",  returnData);
    		}
        } else if (CALLBACK_SELECTREFPROPS.equals(actionId)) { // 选择引用属性回调
        	// The selector returns a list of reference property keys, and null leaves the row
        	// unchanged. The entity number is read from row 0, and the keys are applied to the
        	// current row and mirrored to the parent entry joined by commas, e.g.
        	// ["number","name"] gives "number,name".
        	List<String> retdata = (List<String>)closedCallBackEvent.getReturnData();
        	if (retdata != null) {
        		IDataModel model = this.getModel();
        		String entityNumber = (String)model.getEntryRowEntity("treeentryentity", 0).get("childentity");
        		TemplateExportAttrUtil.setExportProps(entityNumber, this.getView(), retdata, model.getEntryCurrentRowIndex("treeentryentity"));
        		// 第一级分录字段更新
            	TemplateFormCommonUtil.updateParentEntry(this.getView(), model.getEntryCurrentRowIndex("treeentryentity"), "exptattr",  String.join(",", retdata));
        	}
		} else if (actionId.contains("defvalname")) {
        	String[] keys = actionId.split("_");
        	DynamicObjectCollection dynColl = this.getModel().getEntryEntity("treeentryentity");
        	int selectRowIndex = Integer.parseInt(keys[1]);
        	DynamicObject dynObject = dynColl.get(selectRowIndex);
        	this.getModel().setEntryCurrentRowIndex("treeentryentity", selectRowIndex);
        	// The editor returns a map with "childentity", "fieldnumber" and "defvalprop"; an
        	// empty or null map leaves the row unchanged.
        	Map returnData = (Map)closedCallBackEvent.getReturnData();
        	if (ObjectUtils.isEmpty(returnData)) {
        		return;
        	}
    		String entityNumber = (String) returnData.get("childentity");
    		String fieldNumber = (String) returnData.get("fieldnumber");
    		returnData.get("defvalprop");
        	// The field's metadata type decides how defvalprop is cast and displayed; a field
        	// missing from the metadata gives null and takes the final String branch.
        	MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
            IDataModel model = this.getModel();
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
        	// QueryProp is tested inside the BasedataProp branch and returns early, so for it the
        	// name is read through the HR person main property instead of the base data main
        	// property.
        	if (property instanceof BasedataProp) {
        		if (property instanceof QueryProp) {
        			DynamicObject dyn = (DynamicObject) returnData.get("defvalprop"); //id, name
        			Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(((BasedataProp)property).getBaseEntityId());
        			String nameField = (String) hrPersonMainProp.get("name");
        			// setValue without a row index writes to the current row, which was set to the
        			// callback row above.
        			this.getModel().setValue("defvalname", dyn.getString(nameField));
        			this.getModel().setValue("defvalprop", dyn.getPkValue());
        			// 修改第一级实体分录
                	TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  dyn.getPkValue());
                	return;
        		}
        		// The returned base data object is shown by the name field from its main property
        		// map, and only its primary key is stored and mirrored.
        		DynamicObject dyn = (DynamicObject) returnData.get("defvalprop"); //id, name
        		Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp)property).getBaseEntityId());
        		String name = dyn.getString((String)bdMainProp.get("name"));
        		this.getModel().setValue("defvalname", name);
        		this.getModel().setValue("defvalprop", dyn.getPkValue());
        		// 修改第一级实体分录
            	TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  dyn.getPkValue());
        	} else if (property instanceof ComboProp || property instanceof BooleanProp) {
        		// Values are comma-separated, trimmed and stripped of empties before lookup.
        		// Example: " 1, ,2" becomes "1" and "2". Names that getItemByName returns as null
        		// are dropped by skipNulls, and the rest are joined with ";". A boolean shows "1" as
        		// 是 and any other value as 否.
        		String comboItems = (String) returnData.get("defvalprop");
	            List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
	            		.map(s -> !(property instanceof BooleanProp) ? ((ComboProp) property).getItemByName(s) : "1".equals(s)
	            				? ResManager.loadKDString("是", HiesEntryRes.TemplateEntityFieldUtil_5.resId(), "hrmp-hies-entry")
	            				: ResManager.loadKDString("否", HiesEntryRes.TemplateEntityFieldUtil_6.resId(), "hrmp-hies-entry")).collect(Collectors.toList());
	            this.getModel().setValue("defvalname", Joiner.on(";").skipNulls().join(comboItem));
	            // defvalprop keeps the raw comma-separated values, while defvalname holds their
	            // display texts.
	            this.getModel().setValue("defvalprop", comboItems);
	            // 修改第一级实体分录
            	TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  comboItems);
        	} else if (property instanceof DateProp) {
        		// Date defaults are stored and mirrored as epoch milliseconds from getTime.
        		Date date = (Date) returnData.get("defvalprop");
        		this.getModel().setValue("defvalname", HRDateTimeUtils.getDateStrWithoutMin(date));
	            this.getModel().setValue("defvalprop", date.getTime());
	            TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  date.getTime());
        	} else if (property instanceof TimeProp) {
        		// Time defaults arrive as an Integer, which is used unchanged for both the display
        		// and the stored value.
        		Integer time = (Integer) returnData.get("defvalprop");
        		this.getModel().setValue("defvalname", time);
	            this.getModel().setValue("defvalprop", time);
	            TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  time);
        	} else if (property instanceof DecimalProp) {
        		BigDecimal decimal = (BigDecimal)returnData.get("defvalprop");
        		this.getModel().setValue("defvalname", decimal);
	            this.getModel().setValue("defvalprop", decimal);
	            TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  decimal);
        	} else if (property instanceof MuliLangTextProp) {
        		// The display cell receives the locale value object, while defvalprop and the
        		// parent entry get its JSON serialization.
        		OrmLocaleValue localeValue = (OrmLocaleValue)returnData.get("defvalprop");
        		String jsonString = SerializationUtils.toJsonString(localeValue);
        		this.getModel().setValue("defvalname", localeValue);
	            this.getModel().setValue("defvalprop",jsonString);
	            TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  jsonString);
        	} else if (property instanceof DateTimeProp) {
        		// Date-time defaults are displayed with the YYYY_MM_DD_HH_MM_SS pattern and stored
        		// as epoch milliseconds.
        		Date date = (Date) returnData.get("defvalprop");
	            this.getModel().setValue("defvalname", DateUtils.dateToString(date,DatePattern.YYYY_MM_DD_HH_MM_SS));
	            this.getModel().setValue("defvalprop", date.getTime());
	            TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  date.getTime());
        	} else {
        		// Every other property type must return a String, because the cast here fails
        		// otherwise.
        		String text = (String) returnData.get("defvalprop");
	            this.getModel().setValue("defvalname", text);
	            this.getModel().setValue("defvalprop", text);
	            TemplateFormCommonUtil.updateParentEntry(this.getView(), entryCurrentRowIndex, "defvalprop",  text);
        	}
		}
	}
	
	/**
	 * Relabels the "isimport" column header with the import tip or the export tip text, chosen by
	 * the isImport param; a missing param throws when unboxed.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		EntryGrid grid = this.getControl("treeentryentity");
		Boolean isImport = (Boolean)this.getView().getFormShowParameter().getCustomParam("isImport");
		grid.setColumnProperty("isimport", "header", new LocaleString(isImport?TemplateFormCommonUtil.getResIfImportTip():TemplateFormCommonUtil.getResIfExportTip()));
	}

	/**
     * 获取对应的系统字段（导入属性）
     *
     */
    private List<DisplayField> getImptDisplayField(IDataEntityProperty property, DynamicObject entity) {

        // Builds the display field candidates for an import template. For base data fields,
        // imptattr chooses the shape: "number" gives number plus name when a name property exists,
        // "name" gives name only, "number_name" gives the field itself, "id" gives the internal
        // id, and any other value gives an empty list. An empty imptattr shows a tip and returns
        // the empty list. Non-base-data fields give one entry for the field.
        List<DisplayField> displayFieldList = new LinkedList<>();
        String baseInfoFormat = entity.getString("imptattr");
        String fieldName = entity.getString("fieldname");
        String entitydescription = HIESUtil.trimTplFieldEntitydescription(entity.getString("entitydescription"));
        Map map = null;
        if (StringUtils.isNotEmpty(entitydescription)) {
        	try {
        		// A parse failure is only logged, so map stays null and the candidates come back
        		// with empty display names.
        		map = SerializationUtils.fromJsonString(entitydescription, Map.class);
        	} catch (Throwable e) {
        		LOGGER.warn(e);
        	}
        }
        String fieldNumber = entity.getString("fieldnumber");
        
        // 基础资料实体属性
        if (property instanceof IBasedataField) {
            if (StringUtils.isEmpty(baseInfoFormat)) {
            	getView().showTipNotification(ResManager.loadKDString("请配置导入属性。", HiesEntryRes.TemplateFieldConfPlugin_0.resId(), "hrmp-hies-entry",new Object[0]));
                return displayFieldList;
            }

            Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(property);
            String entityId = ((IBasedataField) property).getComplexType().getName();
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            switch (baseInfoFormat) {
                case "number":
                	String number = (String) bdMainProp.get("number");
                	String name = (String) bdMainProp.get("name");
                	String nameDisplayName = "";
                	String numberDisplayName = "";
                	// Display names are looked up by the main property keys, e.g. a map
                	// {"number":"A","name":"B"} gives "A" to the number entry and "B" to the name
                	// entry.
                	if (map != null && map.size() > 0) {
                		nameDisplayName = (String) map.getOrDefault(name, "");
                		numberDisplayName = (String) map.getOrDefault(number, "");
                	}   
                    DisplayField displayFieldNumber = new DisplayField();
                    displayFieldNumber.setName(bdNumberNameText.get("number"));
                    displayFieldNumber.setNumber(number);
                    displayFieldNumber.setDisplayName(numberDisplayName);
                    displayFieldList.add(displayFieldNumber);
                	if (StringUtils.isNotEmpty(name)) {
                		DisplayField displayFieldName = new DisplayField();
	                    displayFieldName.setName(bdNumberNameText.get("name"));
	                    displayFieldName.setNumber(name);
	                    displayFieldName.setDisplayName(nameDisplayName);
	                    displayFieldList.add(displayFieldName);
                	}
                    break;
                case "name":
                    String name1 = (String) bdMainProp.get("name");
                    String nameDisplayName1 = "";
                	if (map != null && map.size() > 0) {
                		nameDisplayName1 = (String) map.getOrDefault(name1, "");
                	}
                    DisplayField displayFieldName = new DisplayField();
                    displayFieldName.setName(bdNumberNameText.get("name"));
                    displayFieldName.setNumber(name1);
                    displayFieldName.setDisplayName(nameDisplayName1);
                    displayFieldList.add(displayFieldName);
                    break;
                case "number_name":
                	DisplayField displayField = new DisplayField();
                    displayField.setNumber(fieldNumber);
                    displayField.setName(fieldName);
                    // For this single combined entry, all stored description values are
                    // concatenated with no separator.
                    if (map != null) {
                    	displayField.setDisplayName(String.join("", map.values()));
                    }
                    displayFieldList.add(displayField);
                    break;
                case "id":
                    DisplayField displayFieldId = new DisplayField();
                    displayFieldId.setNumber("id");
                    displayFieldId.setName(ResManager.loadKDString("内码", HiesEntryRes.TemplateFieldConfPlugin_2.resId(), "hrmp-hies-entry", new Object[0]));
                    if (map != null) {
                    	displayFieldId.setDisplayName(String.join("", map.values()));
                    }
                    displayFieldList.add(displayFieldId);
                    break;
                default:
            }
        } else {
        	 // 非基础资料字段
        	DisplayField displayField = new DisplayField();
            displayField.setNumber(fieldNumber);
            displayField.setName(fieldName);
            if (map != null) {
            	displayField.setDisplayName(String.join("", map.values()));
            }
            displayFieldList.add(displayField);
        }
        return displayFieldList;
    }
    
    /**
     * Builds the display field candidates for an export template. For base data fields, each key
     * in exptattrtemp that matches a reference property option, ignoring case, becomes an entry
     * named by that option's caption, and keys with no matching option are dropped. Other fields
     * give one entry whose display name concatenates the stored description values.
     */
    private List<DisplayField> getExptDisplayField(IDataEntityProperty property, DynamicObject entity) {
    	List<DisplayField> displayFieldList = new LinkedList<>();
        String entityNumber = entity.getString("childentity");
        String fieldName = entity.getString("fieldname");
        String entitydescription = HIESUtil.trimTplFieldEntitydescription(entity.getString("entitydescription"));
        String fieldNumber = entity.getString("fieldnumber");
        Map map = null;
        if (StringUtils.isNotEmpty(entitydescription)) {
        	try {
        		map = SerializationUtils.fromJsonString(entitydescription, Map.class);
        	} catch (Throwable e) {
        		LOGGER.warn(e);
        	}
        }
        if (property instanceof IBasedataField || property instanceof MulBasedataField) {
        	// 引用属性分录
        	List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityNumber, fieldNumber, this.getView().getParentView());
        	// The keys come from the temp column, which holds the raw comma-separated property
        	// keys, while exptattr holds display text.
        	String[] split = StringUtils.split(entity.getString("exptattrtemp"), ",");
        	for (String item : split) {
        		Optional<ComboItem> first = refProps.stream().filter(x -> x.getValue().equalsIgnoreCase(item)).findFirst();
        		if (first.isPresent()) {
        			DisplayField displayField = new DisplayField();
                    displayField.setNumber(item);
                    displayField.setName(first.get().getCaption().getLocaleValue());
                    String displayName = "";
                	if (map != null && map.size() > 0) {
                		displayName = (String) map.getOrDefault(item, "");
                	}
                    displayField.setDisplayName(displayName);
                    displayFieldList.add(displayField);
        		}
        	}
        } else {
        	DisplayField displayField = new DisplayField();
            displayField.setNumber(fieldNumber);
            displayField.setName(fieldName);
            if (map != null) {
            	displayField.setDisplayName(String.join("", map.values()));
            }
            displayFieldList.add(displayField);
        }
        
        return displayFieldList;
    }
    
    /**
     * Reacts to the import checkbox. Unticking clears must-input, blanks and disables the
     * attribute cell and mirrors "" to the parent; for an import template it also stashes the old
     * attribute in the temp column and clears and disables the sheet cells. Ticking looks up the
     * field's format configuration for the entity on row 0 and restores the attribute through the
     * import or export variant.
     */
    private void changeImportBtn(boolean val, int row, String tmpltype) {
        String type = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
        String typeTemp = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattrtemp" : "exptattrtemp";
        IDataModel model = this.getModel();
        if (!val) {
        	String syncPropertyName = "ismustinput"; 
        	model.setValue(syncPropertyName, val, row);// 取消导入要把必须输入取消
        	// 导入属性
        	Object oldValue =  model.getValue(type, row);
        	model.setValue(type, "", row);
        	if ("IMPT".equalsIgnoreCase(tmpltype)) {
        		// Only an import template stashes the old attribute here; the export variant
        		// restores from exptattrtemp, which updateExptExptAttr keeps filled with raw keys.
        		model.setValue(typeTemp, oldValue, row);
        		// 导入属性需要把是否导入子表也去掉
	        	model.setValue("issheet", "", row);
	        	model.setValue("sheetbdfields", "", row);
            	this.getView().setEnable(Boolean.FALSE,row, new String[]{"issheet", "sheetbdfieldnames"});
        	}
        	LOGGER.info("updateImptExptAttr_oldValue=" + oldValue);
        	this.getView().setEnable(Boolean.FALSE,row, new String[]{type});
        	TemplateFormCommonUtil.updateParentEntry(this.getView(), row, type,  "");
        } else {
        	String fieldnumber = (String)model.getValue("fieldnumber", row);
        	String entityNumber = (String)model.getEntryRowEntity("treeentryentity", 0).get("childentity");
        	if ("IMPT".equalsIgnoreCase(tmpltype)) {
	        	Map<String, Map<String, Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
	    		updateImptExptAttr(type, typeTemp, row, importF7BdFormatConfig, fieldnumber);
        	} else {
        		Map<String, Map<String, Object>> exportF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
	    		updateExptExptAttr(entityNumber, type, typeTemp, row, exportF7BdFormatConfig, fieldnumber);
        	}
        }
    }
	
	/**
	 * Restores an import attribute on one row from its format configuration; nothing happens when
	 * the field has no configuration. The stashed temp value wins over the configured "val", e.g.
	 * temp "name" with config "number" gives "name", and an empty temp gives "number". The cell is
	 * enabled only when "canEdit" is Boolean.TRUE, and the sheet flag is reset to "0" and enabled.
	 */
	@SuppressWarnings("unchecked")
	private void updateImptExptAttr( String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber) {
		IDataModel model = this.getModel();
		Map<String, Object> formatConfig = f7BdFormatConfig.get(fieldnumber);
    	if (formatConfig != null) {
    		String oldValue = (String)model.getValue(typeTemp, row); // 获取暂存值
        	String newVal = (String)formatConfig.get("val");
        	LOGGER.info("updateImptExptAttr_oldValue=" + oldValue + ",newVal=" + newVal);
        	String val = StringUtils.isNotEmpty(oldValue)?oldValue:newVal;
    		model.setValue(type, val, row);
        	if (formatConfig.get("canEdit") == Boolean.TRUE) {
        		this.getView().setEnable(Boolean.TRUE,row, new String[]{type});
        	}
        	TemplateFormCommonUtil.updateParentEntry(this.getView(), row, type,  val);
        	// 重置是否子表
        	model.setValue("issheet", "0", row);
        	this.getView().setEnable(Boolean.TRUE, row, new String[] {
            "issheet" });
        }
	}
	
	/**
	 * Restores an export reference attribute on one row. This needs a configuration with a
	 * non-empty "val"; the stashed temp value wins over it. E.g. "number,name" is split into two
	 * keys, exptattr gets their display text, and the temp column and the parent entry get the raw
	 * keys.
	 */
	@SuppressWarnings("unchecked")
	private void updateExptExptAttr(String entityId, String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber) {
		IDataModel model = this.getModel();
		// 获取引用属性的下拉框选项
		List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, this.getView().getParentView());
		Map<String, Object> formatConfig = f7BdFormatConfig.get(fieldnumber);
    	if (formatConfig != null && !ObjectUtils.isEmpty(formatConfig.get("val"))) {
    		String oldValue = (String)model.getValue(typeTemp, row); // 获取暂存值
        	String newVal = (String)formatConfig.get("val");
        	LOGGER.info("updateImptExptAttr_oldValue=" + oldValue + ",newVal=" + newVal);
        	String val = StringUtils.isNotEmpty(oldValue)?oldValue:newVal;
        	List<String> lists = Arrays.asList(StringUtils.split(val, ","));
        	String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, this.getView(), lists, row);
        	model.setValue(type, displayName, row);
        	model.setValue(typeTemp, val, row);
        	// 引用属性下拉项多于一个才允许修改
        	if (CollectionUtils.isNotEmpty(refProps) && refProps.size() > 1) {
        		this.getView().setEnable(Boolean.TRUE, row, new String[] {type });
			}
        	TemplateFormCommonUtil.updateParentEntry(this.getView(), row, type,  val);
        }
	}
}
