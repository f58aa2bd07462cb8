package example;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Plays the host platform: opens the demo bill (described in examples/resources) with a few entry rows,
 * opens the module's import wizard on its entry as the bill's import action does, and prints what the
 * module did.
 */
public class DemoHost {

    public static final String BILL = "demo_bill";
    public static final String ENTRY = "entryentity";

    public static void main(String[] args) {
        RequestContext.getOrCreate().setCurrUserId(1L);
        FormView bill = openBill();
        System.out.println("Opened " + BILL + " with " + bill.getModel().getEntryRowCount(ENTRY) + " rows in " + ENTRY);

        FormView wizard = openWizard(bill);
        System.out.println("Import wizard resolved entry key: " + wizard.getPageCache().get("entryKey"));
        System.out.println("Import wizard state: " + wizard.getPageCache().get("currentStatus"));
        System.exit(0);
    }

    /** Opens the demo bill with three entry rows, as a user would have filled them. */
    public static FormView openBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        FormView bill = FormView.open(parameter);
        IDataModel model = bill.getModel();
        model.setValue("billno", "DB-0001");
        model.setValue("org", 100001L);
        Object[][] rows = {
            {"first", 200001L, 300001L, "1", "2024-01-15", "5000.50", true},
            {"second", 200002L, 300002L, "2", "2023-06-01", "7200.00", false},
            {"third", 200003L, 300003L, "1", "2022-03-20", "6100.25", true},
        };
        for (Object[] values : rows) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("textfield", values[0], row);
            model.setValue("job", values[1], row);
            model.setValue("hsasemployee", values[2], row);
            model.setValue("createorg", 100001L, row);
            model.setValue("level", values[3], row);
            model.setValue("startdate", java.sql.Date.valueOf((String) values[4]), row);
            model.setValue("salary", new BigDecimal((String) values[5]), row);
            model.setValue("fulltime", values[6], row);
        }
        return bill;
    }

    /** Opens the import wizard on the bill's entry with the custom params of the bill's import action. */
    public static FormView openWizard(FormView bill) {
        return openDialog(bill, "hies_entryimportstart", "importPlugin");
    }

    static FormView openDialog(FormView bill, String formId, String pluginParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setServiceAppId("hies");
        parameter.setCustomParam("formId", BILL);
        parameter.setCustomParam("hr_entryId", ENTRY);
        parameter.setCustomParam("pageId", bill.getPageId());
        parameter.setCustomParam("ListName", "Demo bill");
        parameter.setCustomParam(pluginParam, "");
        parameter.setCustomParam("ServiceAppId", "hies");
        bill.showForm(parameter);
        return bill.findChild(formId);
    }
}
