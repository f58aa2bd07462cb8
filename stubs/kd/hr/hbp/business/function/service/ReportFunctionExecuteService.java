// Stand-in for the host platform: function executor used for report/default-value formulas.
package kd.hr.hbp.business.function.service;

import java.util.Map;

import kd.bos.formula.FormulaEngine;

public class ReportFunctionExecuteService {

    public Object execute(String expression, Map<String, Object> variables) {
        return FormulaEngine.execExcelFormula(expression, variables);
    }
}
