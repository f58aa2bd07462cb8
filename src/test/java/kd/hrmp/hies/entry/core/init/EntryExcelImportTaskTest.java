package kd.hrmp.hies.entry.core.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.ImportService;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/** J4 and J6: the wizard's import task writing the workbook's rows into the open bill's entry, and its stop. */
class EntryExcelImportTaskTest {

    private FormView bill;
    private FormView wizard;
    private byte[] template;

    @BeforeEach
    void openWizard() {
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
        String firstId = String.valueOf(rows().get(0).getPkValue());
        // the user types a real date and a number in the first row, text in the second
        upload(new Object[]{firstId, "first again", "J02##Accountant", "E004##Dave", null, "S01##Java,S02##Excel", "Senior", java.sql.Date.valueOf("2024-02-01"), 5100.5, "否"},
            new String[]{null, "fourth", "J03##Manager", "E002##Bob", "BR1##Branch one", null, "Junior", "2021-05-05", "1234.56", "是"});

        TaskInfo task = ImportWalk.importAndWait(wizard);

        assertEquals(wizard.getPageCache().get("import_taskPKid"), task.getId());
        assertEquals(TaskInfo.COMPLETED, task.getStatus());
        assertEquals("finished", wizard.getPageCache().get("currentStatus"));
        assertEquals(List.of("2", "0", "2"), List.of(ImportWalk.label(wizard, "lblsuccesscount2"),
            ImportWalk.label(wizard, "lblfailcount2"), ImportWalk.label(wizard, "lbtotalcount2")));
        assertTrue(bill.getUpdatedKeys().contains(DemoHost.ENTRY));
        DynamicObjectCollection rows = rows();
        assertEquals(4, rows.size());
        assertEquals(firstId, String.valueOf(rows.get(0).getPkValue()));
        assertRow(rows.get(0), "first again", 200002L, 300004L, "2", "2024-02-01", "5100.5", false);
        assertEquals(List.of(400001L, 400002L), skillIds(rows.get(0)));
        assertRow(rows.get(1), "second", 200002L, 300002L, "2", "2023-06-01", "7200", false);
        assertRow(rows.get(3), "fourth", 200003L, 300002L, "1", "2021-05-05", "1234.56", true);
        assertEquals(100002L, rows.get(3).getDynamicObject("createorg").getPkValue());
    }

    @Test
    void emptyCellKeepsTheValueTheNullMarkerClearsItAndAnUnknownIdAddsARow() {
        upload(new String[]{String.valueOf(rows().get(1).getPkValue()), "second", "#NULL#", "E002##Bob", null, null, null, null, null, null},
            new String[]{"999", "unknown id", "J01##Engineer", "E001##Alice", null, null, "Junior", null, null, null});

        ImportWalk.importAndWait(wizard);

        DynamicObjectCollection rows = rows();
        assertEquals(4, rows.size());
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
        shifts.getModel().setValue("starttime", 8 * 3600, shifts.getModel().createNewEntryRow(DemoHost.ENTRY));
        EntryImportContext context = new EntryImportContext();
        context.setFormView(shifts);
        context.setEntryKey(DemoHost.ENTRY);
        context.setEntryAllFields(ExportEntryDataHelper.getEntryAllField(shifts, DemoHost.ENTRY));
        JSONObject data = new JSONObject();
        data.put("textfield", "early");

        ImportService.updateRow(List.of(shifts.getModel().getEntryEntity(DemoHost.ENTRY).get(0)), data, context, null, Map.of());

        DynamicObject row = shifts.getModel().getEntryEntity(DemoHost.ENTRY).get(0);
        assertEquals(List.of("early", 8 * 3600), List.of(row.getString("textfield"), row.get("starttime")));
    }

    @Test
    void stopBeforeTheRowsAreWrittenLeavesTheEntryAndEndsTerminated() throws InterruptedException {
        upload(new String[]{String.valueOf(rows().get(0).getPkValue()), "changed", "J02##Accountant", "E001##Alice", null, null, "Junior", null, null, null},
            new String[]{null, "fourth", "J03##Manager", "E002##Bob", null, null, "Junior", null, null, null});

        List<DynamicObject> before = new ArrayList<>(rows());
        TaskInfo task = startHeldAfterValidation();
        wizard.click("btnstop");
        assertEquals(List.of("已通知系统终止导入。"), wizard.getSuccessNotifications());
        StopGate.release.countDown();

        assertTrue(task.await(30_000L));
        assertFalse(wizard.tickProgress("progressbarap"));
        assertEquals("terminator", wizard.getPageCache().get("currentStatus"));
        assertEquals("2", ImportWalk.label(wizard, "lblterminatorcount"));
        assertEquals(before, new ArrayList<>(rows()));
        assertEquals("first", rows().get(0).getString("textfield"));
        assertEquals(DemoHost.USER, StopGate.userId);
    }

    @Test
    void stopWithNoValidRowToWriteStillEndsTerminated() throws InterruptedException {
        upload(new String[]{null, "bad job", "J99##Nobody", "E001##Alice", null, null, null, null, null, null});

        TaskInfo task = startHeldAfterValidation();
        wizard.click("btnstop");
        StopGate.release.countDown();

        assertTrue(task.await(30_000L));
        // the task has ended: the next poll must find its result instead of polling forever
        assertFalse(wizard.tickProgress("progressbarap"));
        assertEquals("terminator", wizard.getPageCache().get("currentStatus"));
        assertEquals(3, rows().size());
    }

    /** Starts the import; the task is held after its validation until the gate opens. */
    private TaskInfo startHeldAfterValidation() throws InterruptedException {
        StopGate.reached = new CountDownLatch(1);
        StopGate.release = new CountDownLatch(1);
        // the import plug-in the host's import action names
        wizard.getFormShowParameter().setCustomParam("importPlugin", StopGate.class.getName());
        wizard.click("btnstart");
        assertTrue(StopGate.reached.await(30, TimeUnit.SECONDS));
        assertEquals("instore", wizard.getPageCache().get("currentStatus"));
        return ScheduleServiceHelper.queryTask(wizard.getPageCache().get("import_taskPKid"));
    }

    /** A user import plug-in that holds the import after validation until the test opens the gate. */
    public static class StopGate implements HREntryImportPlugin {
        static volatile CountDownLatch reached = new CountDownLatch(0);
        static volatile CountDownLatch release = new CountDownLatch(0);
        static volatile long userId;

        @Override
        public void afterValidate(AfterValidateEventArgs args) {
            userId = RequestContext.get().getCurrUserId();
            reached.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void upload(Object[]... rows) {
        ImportWalk.upload(wizard, "staff.xlsx", ImportWalk.fillTemplate(template, rows));
        assertEquals("upload", wizard.getPageCache().get("currentStatus"), String.valueOf(wizard.getMessages()));
    }

    private DynamicObjectCollection rows() {
        return bill.getModel().getEntryEntity(DemoHost.ENTRY);
    }

    private static void assertRow(DynamicObject row, String text, Long job, long employee, String level, String date, String salary, boolean fullTime) {
        assertEquals(text, row.getString("textfield"));
        assertEquals(job, row.getDynamicObject("job") == null ? null : row.getDynamicObject("job").getPkValue());
        assertEquals(employee, row.getDynamicObject("hsasemployee").getPkValue());
        assertEquals(level, row.get("level"));
        assertEquals(date, new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("startdate")));
        assertEquals(0, new BigDecimal(salary).compareTo(row.getBigDecimal("salary")), row.get("salary") + " for " + salary);
        assertEquals(fullTime, row.get("fulltime"));
    }

    private static List<Object> skillIds(DynamicObject row) {
        List<Object> ids = new ArrayList<>();
        row.getDynamicObjectCollection("skills").forEach(s -> ids.add(s.get("fbasedataid_id")));
        return ids;
    }
}
