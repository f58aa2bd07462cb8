// Stand-in for the host platform: evaluates formula text (arithmetic, text, comparisons, logic, a few functions) over variables.
package kd.bos.formula;

import java.util.Map;
import java.util.Set;

public final class FormulaEngine {

    private FormulaEngine() {
    }

    /** Evaluates the formula with the variables (missing ones are null); see ExpressionParser for the syntax. */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        return new ExpressionParser(formula).parse().eval(variables);
    }

    /** The variable names a formula reads, in order of appearance; fails on a malformed formula. */
    public static Set<String> extractVariables(String formula) {
        ExpressionParser parser = new ExpressionParser(formula);
        parser.parse();
        return parser.getVariables();
    }
}
