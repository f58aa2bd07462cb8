// Stand-in for the host platform: a parsed formula (text, variables it reads, whether it parsed).
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expression;
    private final Set<String> vars = new LinkedHashSet<>();
    private boolean error;

    public BOSExpression(String expression) {
        this.expression = expression;
        try {
            vars.addAll(FormulaEngine.extractVariables(expression));
        } catch (RuntimeException e) {
            error = true;
        }
    }

    /** The formula text as given. */
    public String getExpression() {
        return expression;
    }

    /** The formula in the form FormulaEngine.execExcelFormula evaluates (the same text here). */
    public String getExpr() {
        return expression;
    }

    public Set<String> getVars() {
        return vars;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return expression;
    }
}
