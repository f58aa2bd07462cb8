// Stand-in for the host platform: runs a formula through the named function executor, reporting failures in errorMsg.
package kd.hr.hbp.business.service.function;

import java.util.Map;

import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;

public class FunctionSubPageService {

    /**
     * Evaluates the expression with the variables using the executor class named (a ReportFunctionExecuteService).
     * On failure the reason is appended to errorMsg and null is returned.
     */
    public Object preExecuteExpr(String expression, Map<String, Object> variables, StringBuilder errorMsg,
            String executeServiceClassName) {
        try {
            ReportFunctionExecuteService executor = (ReportFunctionExecuteService) Class
                    .forName(executeServiceClassName, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
            return executor.execute(expression, variables);
        } catch (ReflectiveOperationException | RuntimeException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }
}
