/*
 * Drives the wizard's import task against the demo bill and checks what it writes into the entry,
 * along with two of its validators and the stop button. Each test gets a cleared store, a fresh
 * bill, a wizard and a downloaded template, and upload() fills and uploads rows and asserts the
 * wizard reached "upload". Some tests instead call ImportService.updateRow or a validator directly
 * with a hand-built EntryImportContext. StopGate, an import plug-in named through the wizard's
 * "importPlugin" custom parameter, holds the task in afterValidate on static latches, so a test
 * can press stop while the task is in the "instore" state.
 */
package kd.hrmp.hies.entry.core.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.DemoHost;
import example.ImportWalk;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.ImportService;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.EntryDataRulePermValidator;
import kd.hrmp.hies.entry.core.validate.EntryDataValidateParams;
import kd.hrmp.hies.entry.core.validate.EntryFormatValidator;

/** J4 and J6: the wizard's import task writing the workbook's rows into the open bill's entry, its checks, and its stop. */
class EntryExcelImportTaskTest {

    private FormView bill;
    private FormView wizard;
    /**
     * Downloaded once per test; the split-column test replaces it with an edited copy before
     * uploading.
     */
    private byte[] template;

    @BeforeEach
    void openWizard() {
        // Cleared before the bill opens so every test starts from the demo bill's seeded rows.
        DataStore.clear();
        bill = DemoHost.openDemo();
        wizard = DemoHost.openWizard(bill);
        template = ImportWalk.downloadTemplate(wizard);
    }

    @AfterEach
    void openGate() {
        StopGate.release.countDown();
    }

    @Test
    void importUpdatesTheRowWithItsIdAndAddsTheRowWithout() {
        // Kept as a string so it can be written into the id cell and compared after the import.
        String firstId = String.valueOf(rows().get(0).getPkValue());
        // the user types a real date and a number in the first row, text in the second
        upload(new Object[]{firstId, "first again", "J02##Accountant", "E004##Dave", null, "S01##Java,S02##Excel", "Senior", java.sql.Date.valueOf("2024-02-01"), 5100.5, "否"},
            new String[]{null, "fourth", "J03##Manager", "E002##Bob", "BR1##Branch one", null, "Junior", "2021-05-05", "1234.56", "是"});

        TaskInfo task = ImportWalk.importAndWait(wizard);

        // The wizard keeps the id of the scheduled task in its page cache.
        assertEquals(wizard.getPageCache().get("import_taskPKid"), task.getId());
        assertEquals(TaskInfo.COMPLETED, task.getStatus());
        assertEquals("finished", wizard.getPageCache().get("currentStatus"));
        // Success, fail and total labels: both rows written, none rejected, two in all.
        assertEquals(List.of("2", "0", "2"), List.of(ImportWalk.label(wizard, "lblsuccesscount2"),
            ImportWalk.label(wizard, "lblfailcount2"), ImportWalk.label(wizard, "lbtotalcount2")));
        assertTrue(bill.getUpdatedKeys().contains(DemoHost.ENTRY));
        DynamicObjectCollection rows = rows();
        assertEquals(4, rows.size());
        assertEquals(firstId, String.valueOf(rows.get(0).getPkValue()));
        // Codes resolve to ids: J02 gives 200002 and E004 gives 300004. "Senior" becomes level
        // "2", and the last cell becomes fulltime false.
        assertRow(rows.get(0), "first again", 200002L, 300004L, "2", "2024-02-01", "5100.5", false);
        // The comma-separated skills S01 and S02 become base-data ids 400001 and 400002, in that
        // order.
        assertEquals(List.of(400001L, 400002L), skillIds(rows.get(0)));
        // The second entry row was not in the file, so it keeps its seeded values.
        assertRow(rows.get(1), "second", 200002L, 300002L, "2", "2023-06-01", "7200", false);
        // "Junior" becomes level "1", and the text date and salary convert like the typed ones.
        assertRow(rows.get(3), "fourth", 200003L, 300002L, "1", "2021-05-05", "1234.56", true);
        assertEquals(100002L, rows.get(3).getDynamicObject("createorg").getPkValue());
    }

    @Test
    void emptyCellKeepsTheValueTheNullMarkerClearsItAndAnUnknownIdAddsARow() {
        // Updates existing row 1. Its job cell holds the null marker; every other cell after the
        // employee is left empty.
        upload(new String[]{String.valueOf(rows().get(1).getPkValue()), "second", "#NULL#", "E002##Bob", null, null, null, null, null, null},
            new String[]{"999", "unknown id", "J01##Engineer", "E001##Alice", null, null, "Junior", null, null, null});

        ImportWalk.importAndWait(wizard);

        DynamicObjectCollection rows = rows();
        assertEquals(4, rows.size());
        // The null marker cleared the job, while the empty cells left level, date, salary and
        // fulltime as seeded.
        assertNull(rows.get(1).get("job"));
        assertRow(rows.get(1), "second", null, 300002L, "2", "2023-06-01", "7200", false);
        assertEquals("unknown id", rows.get(3).getString("textfield"));
        assertFalse("999".equals(String.valueOf(rows.get(3).getPkValue())));
    }

    @Test
    void updateThroughDataWithoutTheTimeColumnKeepsTheRowsTime() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("test_timebill");
        FormView shifts = FormView.open(parameter);
        // The time field holds seconds: 8 * 3600 = 28800 for 08:00.
        shifts.getModel().setValue("starttime", 8 * 3600, shifts.getModel().createNewEntryRow(DemoHost.ENTRY));
        EntryImportContext context = new EntryImportContext();
        context.setFormView(shifts);
        context.setEntryKey(DemoHost.ENTRY);
        context.setEntryAllFields(ExportEntryDataHelper.getEntryAllField(shifts, DemoHost.ENTRY));
        // The data carries only textfield, so starttime is absent rather than null.
        JSONObject data = new JSONObject();
        data.put("textfield", "early");

        // Updates the one row directly, without the wizard: the row list, the data, the context,
        // null, and an empty map.
        ImportService.updateRow(List.of(shifts.getModel().getEntryEntity(DemoHost.ENTRY).get(0)), data, context, null, Map.of());

        DynamicObject row = shifts.getModel().getEntryEntity(DemoHost.ENTRY).get(0);
        // Only textfield changed; starttime still holds 28800.
        assertEquals(List.of("early", 8 * 3600), List.of(row.getString("textfield"), row.get("starttime")));
    }

    @Test
    void theWizardsExtraParametersReachTheImportPlugins() {
        upload(new String[]{null, "fourth", "J03##Manager", "E002##Bob", null, null, "Junior", null, null, null});
        wizard.getModel().setValue("extparam", "{\"batch\":7}");
        // The latches are at zero here, either from their initial value or opened by openGate, so
        // afterValidate passes straight through.
        wizard.getFormShowParameter().setCustomParam("importPlugin", StopGate.class.getName());

        assertEquals(TaskInfo.COMPLETED, ImportWalk.importAndWait(wizard).getStatus());
        // The wizard's extparam value reaches the plug-in's afterValidate unchanged, as the raw
        // JSON string.
        assertEquals("{\"batch\":7}", StopGate.extParams);
        assertEquals("fourth", rows().get(3).getString("textfield"));
    }

    @Test
    void theDataRuleJudgesEachRowOfABatchByItsOwnValues() {
        DynamicObject rule = EntityMetadataCache.getDataEntityType("perm_datarule").createInstance();
        rule.set("role", "demo_importer");
        rule.set("entity", DemoHost.BILL);
        // The rule ties an expression to a role, the bill entity and a permission item.
        rule.set("permitem", "47156aff000000ac");
        // job.number comes from the rows, the new bill's entry being empty; skills.number names no single object: skills are a list
        rule.set("expression", "job.number is null and skills.number is null");
        DataStore.save(rule);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(DemoHost.BILL);
        EntryImportContext context = new EntryImportContext();
        // A new bill is opened so the entry is empty and the rule can only see values from the
        // imported rows.
        context.setFormView(FormView.open(parameter));
        context.setMainFormId(DemoHost.BILL);
        EntryDataValidateParams params = new EntryDataValidateParams();
        params.setImportStarter(new EntryImportStarter(context));
        EntryDataRulePermValidator validator = new EntryDataRulePermValidator();
        validator.setCustomParams(params);
        ImportLog log = new ImportLog();

        // Row errors are keyed by sheet name ("Staff") and the row number given in the constructor
        // (5 and 6). The first row has job J01, so "job.number is null" is false and it fails; the
        // second has no job, so it passes.
        validator.validate(List.of(
            new ImportBillData(DemoHost.BILL, JSONObject.parseObject("{entryentity:{job:{number:'J01'},skills:[{number:'S01'}]}}"), "Staff", 1, 5, 5, null),
            new ImportBillData(DemoHost.BILL, JSONObject.parseObject("{entryentity:{skills:[{number:'S01'}]}}"), "Staff", 2, 6, 6, null)), log);

        // Only row 5 is rejected, so each row is judged by its own values and not by the batch as
        // a whole.
        assertEquals(Set.of(5), log.getRowErrors().get("Staff").keySet());
    }

    @Test
    void anIgnoredMultilingualFieldIsNotCheckedForLength() {
        EntryDataValidateParams params = new EntryDataValidateParams();
        params.setImportStarter(new EntryImportStarter(new EntryImportContext()));
        // The remaining setters give the format validator empty maps and lists for the parameters
        // it reads, so that only the ignore list matters in this test.
        params.setIgnoreValidateField(List.of("name"));
        params.setCellIndexOfEntities(Map.of());
        params.addNeedFormatTelFields(List.of());
        params.addNeedFormatEmailFields(List.of());
        EntryFormatValidator validator = new EntryFormatValidator();
        validator.setCustomParams(params);
        ImportLog log = new ImportLog();

        // The zh_CN name is 51 characters long; with "name" ignored, no length error is logged.
        validator.validate(List.of(new ImportBillData("hbjm_jobhr",
            JSONObject.parseObject("{hbjm_jobhr:{name:{zh_CN:'" + "x".repeat(51) + "'}}}"), "Jobs", 1, 5, 5, null)), log);

        assertTrue(log.getRowErrors().isEmpty(), log.getRowErrors().toString());
    }

    @Test
    void numberAndNameColumnsOfOneBaseDataFieldMakeOneValue() throws IOException {
        // the user splits the job and skills columns into number and name columns
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(template))) {
            // Row 3 of the data sheet holds the field keys that map columns to fields.
            Row keys = wb.getSheetAt(0).getRow(3);
            // Columns 2 and 5 now take job and skill numbers only, and new columns 10 and 11 take
            // their names; the import joins each number with its name into one value.
            Map.of(2, "job.number", 5, "skills.number", 10, "job.name", 11, "skills.name").forEach((c, k) -> keys.createCell(c).setCellValue(k));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            template = out.toByteArray();
        }
        // The first row gives numbers and names for both fields; the second gives the job only by
        // name, its number cell holding the null marker.
        upload(new String[]{null, "both", "J02", "E001##Alice", null, "S01,S02", "Junior", null, null, null, "Accountant", "Java,Excel"},
            new String[]{null, "name only", "#NULL#", "E002##Bob", null, null, "Junior", null, null, null, "Accountant"});

        ImportWalk.importAndWait(wizard);

        // the second row's job is its name alone (the number cell holds the null marker), "##Accountant" in the
        // number_name format: unknown, so that row alone is rejected
        assertEquals(List.of("1", "1"), List.of(ImportWalk.label(wizard, "lblsuccesscount2"), ImportWalk.label(wizard, "lblfailcount2")));
        // The added row at index 3 has job J02 (id 200002), and its skills S01 and S02 are ids
        // 400001 and 400002.
        assertEquals(200002L, rows().get(3).getDynamicObject("job").getPkValue());
        assertEquals(List.of(400001L, 400002L), skillIds(rows().get(3)));
    }

    @Test
    void stopBeforeTheRowsAreWrittenLeavesTheEntryAndEndsTerminated() throws InterruptedException {
        upload(new String[]{String.valueOf(rows().get(0).getPkValue()), "changed", "J02##Accountant", "E001##Alice", null, null, "Junior", null, null, null},
            new String[]{null, "fourth", "J03##Manager", "E002##Bob", null, null, "Junior", null, null, null});

        // Snapshot of the row objects, compared after the stop to show the entry is unchanged.
        List<DynamicObject> before = new ArrayList<>(rows());
        TaskInfo task = startHeldAfterValidation();
        // Stop is pressed while the task is held in afterValidate, before any row is written.
        wizard.click("btnstop");
        assertEquals(List.of("已通知系统终止导入。"), wizard.getSuccessNotifications());
        // Opens the gate so the held task can see the stop request and end.
        StopGate.release.countDown();

        assertTrue(task.await(30_000L));
        // A false tick means the progress poll found the task ended and stopped polling.
        assertFalse(wizard.tickProgress("progressbarap"));
        assertEquals("terminator", wizard.getPageCache().get("currentStatus"));
        // Both validated rows count as terminated, none as written.
        assertEquals("2", ImportWalk.label(wizard, "lblterminatorcount"));
        assertEquals(before, new ArrayList<>(rows()));
        assertEquals("first", rows().get(0).getString("textfield"));
        // afterValidate ran in the task's context as the demo user.
        assertEquals(DemoHost.USER, StopGate.userId);
    }

    @Test
    void stopWithNoValidRowToWriteStillEndsTerminated() throws InterruptedException {
        // Job J99 does not resolve, so the only row fails validation and the task reaches the stop
        // with nothing to write.
        upload(new String[]{null, "bad job", "J99##Nobody", "E001##Alice", null, null, null, null, null, null});

        TaskInfo task = startHeldAfterValidation();
        wizard.click("btnstop");
        StopGate.release.countDown();

        assertTrue(task.await(30_000L));
        // the task has ended: the next poll must find its result instead of polling forever
        assertFalse(wizard.tickProgress("progressbarap"));
        assertEquals("terminator", wizard.getPageCache().get("currentStatus"));
        // Still the three seeded rows.
        assertEquals(3, rows().size());
    }

    /** Starts the import; the task is held after its validation until the gate opens. */
    private TaskInfo startHeldAfterValidation() throws InterruptedException {
        // Fresh latches with count 1 for each call, so this task blocks until the test releases
        // it.
        StopGate.reached = new CountDownLatch(1);
        StopGate.release = new CountDownLatch(1);
        // the import plug-in the host's import action names
        wizard.getFormShowParameter().setCustomParam("importPlugin", StopGate.class.getName());
        wizard.click("btnstart");
        // Waits until the task is inside afterValidate; the wizard then shows the "instore"
        // status.
        assertTrue(StopGate.reached.await(30, TimeUnit.SECONDS));
        assertEquals("instore", wizard.getPageCache().get("currentStatus"));
        // Looks up the scheduled task by the id the wizard cached, so the caller can wait for it
        // to end.
        return ScheduleServiceHelper.queryTask(wizard.getPageCache().get("import_taskPKid"));
    }

    /** A user import plug-in that holds the import after validation until the test opens the gate. */
    public static class StopGate implements HREntryImportPlugin {
        /**
         * Static and volatile because the task thread writes them and the test thread reads them;
         * the initial zero-count latches let imports that don't call startHeldAfterValidation pass
         * straight through.
         */
        static volatile CountDownLatch reached = new CountDownLatch(0);
        static volatile CountDownLatch release = new CountDownLatch(0);
        static volatile long userId;
        static volatile String extParams;

        @Override
        public void afterValidate(AfterValidateEventArgs args) {
            // Records the user and the extra parameters first, then signals that the gate is
            // reached, then blocks for up to 30 seconds until the test releases it.
            userId = RequestContext.get().getCurrUserId();
            extParams = args.getExtParams();
            reached.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the task thread can still see the interruption
                // after the wait ends.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void upload(Object[]... rows) {
        ImportWalk.upload(wizard, "staff.xlsx", ImportWalk.fillTemplate(template, rows));
        // The wizard's messages are the failure text, so a rejected upload shows why it was
        // rejected.
        assertEquals("upload", wizard.getPageCache().get("currentStatus"), String.valueOf(wizard.getMessages()));
    }

    private DynamicObjectCollection rows() {
        return bill.getModel().getEntryEntity(DemoHost.ENTRY);
    }

    /**
     * job is a nullable Long so a cleared job can be asserted as null.
     */
    private static void assertRow(DynamicObject row, String text, Long job, long employee, String level, String date, String salary, boolean fullTime) {
        assertEquals(text, row.getString("textfield"));
        assertEquals(job, row.getDynamicObject("job") == null ? null : row.getDynamicObject("job").getPkValue());
        assertEquals(employee, row.getDynamicObject("hsasemployee").getPkValue());
        assertEquals(level, row.get("level"));
        assertEquals(date, new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("startdate")));
        // Compared with compareTo rather than equals, so a stored value such as 7200.00 matches
        // "7200" whatever its scale.
        assertEquals(0, new BigDecimal(salary).compareTo(row.getBigDecimal("salary")), row.get("salary") + " for " + salary);
        assertEquals(fullTime, row.get("fulltime"));
    }

    private static List<Object> skillIds(DynamicObject row) {
        List<Object> ids = new ArrayList<>();
        // Each element of the multi-select collection holds the skill's id under fbasedataid_id;
        // the ids are collected in entry order.
        row.getDynamicObjectCollection("skills").forEach(s -> ids.add(s.get("fbasedataid_id")));
        return ids;
    }
}
