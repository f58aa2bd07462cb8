package example;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * Plays the host platform: opens the demo bill (described in examples/resources) with a few entry rows,
 * opens the module's import wizard on its entry as the bill's import action does, and prints what the
 * module did.
 */
public class DemoHost {

    public static final String BILL = "demo_bill";
    public static final String ENTRY = "entryentity";
    public static final long USER = 1001L;

    public static void main(String[] args) {
        // Must be set before anything creates a logger, so that log4j picks the simple context
        // factory and needs no configuration file.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FormView bill = openDemo();
        System.out.println("Opened " + BILL + " with " + bill.getModel().getEntryRowCount(ENTRY) + " rows in " + ENTRY);

        FormView wizard = openWizard(bill);
        System.out.println("Import wizard resolved entry key: " + wizard.getPageCache().get("entryKey"));
        System.out.println("Import wizard state: " + wizard.getPageCache().get("currentStatus"));
        wizard.close();

        CurrentLayoutWalk.run(bill);
        ImportWalk.run(bill);
        TemplateWalk.run(bill);
        TemplateEditWalk.run(bill);
        PluginWalk.run(bill);
        // Ends the JVM even if threads started by the platform are still running.
        System.exit(0);
    }

    /** Signs the demo user in, saves the user's grid layout and opens the demo bill. */
    public static FormView openDemo() {
        // signIn must come first, because saveGridLayout reads the current user from the request
        // context.
        signIn(USER);
        saveGridLayout();
        return openBill();
    }

    /** Binds a request context for the user, as the platform does for each request. */
    public static void signIn(long userId) {
        RequestContext context = RequestContext.getOrCreate();
        context.setCurrUserId(userId);
        context.setUserId(String.valueOf(userId));
    }

    /** Saves the entry grid's column layout as the user's setting, as the platform does when the grid is shown. */
    public static void saveGridLayout() {
        // cs holds the column ids in field order, cwg the columns with their display names, and cv
        // the position of each field.
        JSONArray cs = new JSONArray();
        JSONArray cwg = new JSONArray();
        // The true flag makes fastjson keep insertion order, so the positions in cv follow the
        // field order.
        JSONObject cv = new JSONObject(true);
        for (IDataEntityProperty field : EntityMetadataCache.getDataEntityType(BILL).getAllEntities().get(ENTRY).getFields().values()) {
            JSONObject column = new JSONObject();
            column.put("colId", field.getName());
            column.put("name", field.getDisplayName().getLocaleValue());
            cs.add(field.getName());
            cwg.add(column);
            // Taking the size before the put gives each field its index: the first field gets 0,
            // the second 1, and so on.
            cv.put(field.getName(), cv.size());
        }
        JSONObject grid = new JSONObject();
        grid.put("cs", cs);
        grid.put("cwg", cwg);
        grid.put("cv", cv);
        JSONObject setting = new JSONObject();
        setting.put(ENTRY, grid);
        UserConfigServiceHelper.saveSetting(RequestContext.get().getCurrUserId(), BILL, setting.toJSONString());
    }

    /** Opens the demo bill with three entry rows, as a user would have filled them. */
    public static FormView openBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        FormView bill = FormView.open(parameter);
        IDataModel model = bill.getModel();
        model.setValue("billno", "DB-0001");
        model.setValue("org", 100001L);
        // Columns: remark, job id, employee id, level, start date, salary, full time. Dates and
        // amounts are kept as strings and converted below.
        Object[][] rows = {
            {"first", 200001L, 300001L, "1", "2024-01-15", "5000.50", true},
            {"second", 200002L, 300002L, "2", "2023-06-01", "7200.00", false},
            {"third", 200003L, 300003L, "1", "2022-03-20", "6100.25", true},
        };
        for (Object[] values : rows) {
            // The index this call returns addresses the new row in the setValue calls that follow.
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("textfield", values[0], row);
            model.setValue("job", values[1], row);
            model.setValue("hsasemployee", values[2], row);
            model.setValue("createorg", 100001L, row);
            model.setValue("level", values[3], row);
            model.setValue("startdate", java.sql.Date.valueOf((String) values[4]), row);
            // Building the BigDecimal from a string keeps the exact scale, for example 5000.50
            // keeps two decimals.
            model.setValue("salary", new BigDecimal((String) values[5]), row);
            model.setValue("fulltime", values[6], row);
        }
        return bill;
    }

    /** Opens the import wizard on the bill's entry with the custom params of the bill's import action. */
    public static FormView openWizard(FormView bill) {
        // An empty string names no extra import plug-ins.
        return openWizard(bill, "");
    }

    /** Opens the import wizard naming the import plug-ins (class names, comma separated) of the action. */
    public static FormView openWizard(FormView bill, String importPlugins) {
        return openDialog(bill, "hies_entryimportstart", "importPlugin", importPlugins);
    }

    /** Opens the export dialog on the bill's entry with the custom params of the bill's export action. */
    public static FormView openExportDialog(FormView bill) {
        return openExportDialog(bill, "");
    }

    /** Opens the export dialog naming the export plug-ins (class names, comma separated) of the action. */
    public static FormView openExportDialog(FormView bill, String exportPlugins) {
        return openDialog(bill, "hies_entryexportprogress", "exportPlugin", exportPlugins);
    }

    /**
     * Every dialog gets the same custom params naming the bill, its entry and the bill's page.
     * Only the plug-in param differs.
     */
    static FormView openDialog(FormView bill, String formId, String pluginParam, String plugins) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setServiceAppId("hies");
        parameter.setCustomParam("formId", BILL);
        parameter.setCustomParam("hr_entryId", ENTRY);
        parameter.setCustomParam("pageId", bill.getPageId());
        parameter.setCustomParam("ListName", "Demo bill");
        parameter.setCustomParam(pluginParam, plugins);
        parameter.setCustomParam("ServiceAppId", "hies");
        bill.showForm(parameter);
        // The dialog is looked up as a child of the bill by its form id once showForm has opened
        // it.
        return bill.findChild(formId);
    }
}
