/*
 * Before the form binds, asks the hrcs service for prompt content for this form's entity type, the
 * "hintap" control and the current data. It takes the first string returned and prefixes image
 * sources that have no scheme with the domain context URL. It then sets the result as the content
 * of the "hintap" hint control.
 */
package kd.hrmp.hies.entry.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 提示信息
 */
public class TemplateHintPlugin extends AbstractFormPlugin {
	private static final Log LOG = LogFactory.getLog(TemplateHintPlugin.class);

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		List<String> tipsResult = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService",
				"queryPromptContent",
				new Object[] { this.getModel().getDataEntityType().getName(), "hintap", this.getModel().getDataEntity() });
		// A null or empty result list, or a blank first entry, leaves the hint content unchanged.
		if (CollectionUtils.isEmpty(tipsResult)) {
			return;
		}
		String tips = tipsResult.get(0);
		if (StringUtils.isBlank(tips)) {
			return;
		}
		// Image sources are taken from the content in order, so each search below can start where
		// the previous source ended.
		List<String> imgUrls = MethodUtil.getImageSrcs(tips);
		int from = 0;
		for (String imgUrl : imgUrls) {
			// Each source is found after the previous one; a path without a scheme is prefixed once,
			// there, with the domain context URL, e.g. "/img/a.png" and "img/a.png" become that URL + "/img/a.png".
			from = tips.indexOf(imgUrl, from);
			if (imgUrl.startsWith("/") || !imgUrl.contains(":")) {
				String prefix = UrlService.getDomainContextUrl() + (imgUrl.startsWith("/") ? "" : "/");
				tips = tips.substring(0, from) + prefix + tips.substring(from);
				from += prefix.length();
			}
			from += imgUrl.length();
		}
		Hint hint = this.getControl("hintap");
		hint.setConent(tips);
	}

}
