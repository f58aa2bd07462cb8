/*
 * Post-processes each page of template list rows before display. After the base provider loads a
 * page, it fills the "description" column with the allocation item or the applicable scope. It
 * blanks importtype on export templates and shows the entry entity's display name instead of its
 * key. Combo metadata comes from "hies_diaetplconf", read once per page.
 */
package kd.hrmp.hies.entry.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.mvc.list.ListDataProvider;
import kd.hrmp.hies.entry.common.TemplateConfConst;

/**
 * 模板列表动态数据提供者
 *
 */
public class TemplateListDataProvider extends ListDataProvider implements TemplateConfConst {

	/**
	 * The "description" column is reused to show where a template applies.
	 */
	private static final String KEY_TPLAPPLYSCOPE = "description";

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = super.getData(start, limit);
		// An empty page is returned as is, without reading metadata.
		if (rows.isEmpty()) {
			return rows;
		}
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType("hies_diaetplconf");
		for (DynamicObject row : rows) {
			// 判断当前使用组织的分配方式，填入数据到当前使用组织列
            if ("0".equals(row.get("allocationpolicy"))) {
                row.set(KEY_TPLAPPLYSCOPE, ((ComboProp) mainType.getAllFields().get("allocationpolicy")).getItemByName("0"));
			}
			else {
				//获取适用子公司的数据，并展示在适用子公司列
                String applyScope = row.getString("applyscope");
				row.set(KEY_TPLAPPLYSCOPE,
                        ((MulComboProp) mainType.getAllFields().get("applyscope")).getItemByName(applyScope));
			}
			//当模板类型为导出时,将导入类型转为空（UI不显示导入类型数据）
			try {
				// Any failure here is swallowed so the row keeps its importtype and the rest of
				// the page still loads.
				boolean isExport = "EXPT".equals(row.getString("tmpltype"));
				if (isExport) {
					row.set("importtype", "");
				}
			} catch (Exception ignored) {
			}
			//将分录实体number改成显示名称
			try {
                // If the row has no entity, or the key is not one of its entries, the exception is
                // swallowed and entrytype keeps the raw key.
                final MainEntityType rowMainType = EntityMetadataCache
						.getDataEntityType(row.getDynamicObject("entity").getString("number"));
				String entryKey = row.getString("entrytype");
				if (StringUtils.isNotBlank(entryKey)) {
                    row.set("entrytype", rowMainType.getAllEntities().get(entryKey).getDisplayName());
				}
			} catch (Exception ignored) {
			}
		}
		return rows;
	}
}
