/*
 * Parses a formula string recursively and either checks its type (syntax), builds a SQL fragment
 * (sql) or computes a value (value), depending on the mode. parse first splits at the
 * loosest-binding binary operator found outside brackets and quotes. Failing that, it treats a
 * formula ending in a closing bracket as a function call with comma-separated arguments, and
 * otherwise hands the leaf token to the IMExpressionContext. Operators and functions are looked up
 * in the static tables filled by sign, and each node gets a new instance of the named
 * IMExpressionFunction class, created by reflection. The public methods differ only in the mode
 * they pass and in what they take from the resulting IMExpression.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class IMExpressionEvaluator {
    public static final String MODE_SYNTAX = "syntax";
    public static final String MODE_SQL = "sql";
    public static final String MODE_VALUE = "value";
    public static final String CONSTANT_OPENBRACKET = "(";
    public static final String CONSTANT_CLOSEBRACKET =  ")";
    public static final String CONSTANT_PARAMETER_DELIMITER = ",";
    public static final String CONSTANT_QUOTE = "\"";
    public static final String CONSTANT_PROTECTOR = "\\";
    /**
     * Maps function names to implementation class names. The empty name covers plain brackets,
     * since "(a+b)" parses as a call to the function named "".
     */
    static Properties FUNCTIONS = new Properties();
    /**
     * Maps single-character operator symbols to implementation class names; only entries
     * registered with a symbol appear here.
     */
    static Properties OPERANDS = new Properties();
    /**
     * Operator priorities, stored as strings. A smaller number binds more loosely, so |, & and ^
     * (3) split before comparisons (5), comparisons before + and - (10), and those before * and /
     * (20).
     */
    static Properties PRIORITIES = new Properties();
    static {
        sign(
            "",
            null,
            "mellevex.expression.IMExpressionFunctionEmpty",
            null);
        sign(
            "add",
            "+",
            "mellevex.expression.IMExpressionFunctionAdd",
            "10");
        sign(
            "sub",
            "-",
            "mellevex.expression.IMExpressionFunctionSub",
            "10");
        sign(
            "curdatetime",
            null,
            "mellevex.expression.IMExpressionFunctionCurrentDateTime",
            null);
        sign(
            "mul",
            "*",
            "mellevex.expression.IMExpressionFunctionMul",
            "20");
        sign(
            "div",
            "/",
            "mellevex.expression.IMExpressionFunctionDiv",
            "20");
        sign(
            "age",
            null,
            "mellevex.expression.IMExpressionFunctionAge",
            null);
        sign(
            "minstatetime",
            null,
            "mellevex.expression.IMExpressionFunctionMinStateTime",
            null);
        sign(
            "maxstatetime",
            null,
            "mellevex.expression.IMExpressionFunctionMaxStateTime",
            null);
        sign(
            "min",
            null,
            "mellevex.expression.IMExpressionFunctionMin",
            null);
        sign(
            "max",
            null,
            "mellevex.expression.IMExpressionFunctionMax",
            null);
        sign(
            "count",
            null,
            "mellevex.expression.IMExpressionFunctionCount",
            null);
        sign(
            "avg",
            null,
            "mellevex.expression.IMExpressionFunctionAvg",
            null);
        sign(
            "countif",
            null,
            "mellevex.expression.IMExpressionFunctionCountIf",
            null);
        sign(
            "sum",
            null,
            "mellevex.expression.IMExpressionFunctionSum",
            null);
        sign(
            "hasvalue",
            null,
            "mellevex.expression.IMExpressionFunctionHasValue",
            null);
        sign(
            "or",
            "|",
            "mellevex.expression.IMExpressionFunctionOr",
            "3");
        sign(
            "and",
            "&",
            "mellevex.expression.IMExpressionFunctionAnd",
            "3");
        sign(
            "not",
            null,
            "mellevex.expression.IMExpressionFunctionNot",
            null);
        sign(
            "xor",
            "^",
            "mellevex.expression.IMExpressionFunctionXor",
            "3");
        sign(
            "greater",
            ">",
            "mellevex.expression.IMExpressionFunctionGreater",
            "5");
        sign(
            "less",
            "<",
            "mellevex.expression.IMExpressionFunctionLess",
            "5");
        sign(
            "equals",
            "=",
            "mellevex.expression.IMExpressionFunctionEquals",
            "5");
        sign(
            "if",
            null,
            "mellevex.expression.IMExpressionFunctionIf",
            null);
        sign(
            "atmoststatemaxtime",
            null,
            "mellevex.expression.IMExpressionFunctionAtMostStateMaxTime",
            null);
        sign(
            "atleaststatemintime",
            null,
            "mellevex.expression.IMExpressionFunctionAtLeastStateMinTime",
            null);
    }
    /**
     * Registers a function name and, when a symbol is given, the same class as an operator with
     * its priority. A symbol must come with a priority, because Properties rejects a null value.
     */
    private static void sign(
        String strFunctionString,
        String strOperand,
        String className,
        String strPriority) {
        if (strFunctionString != null) {
            FUNCTIONS.setProperty(strFunctionString, className);
        }
        if (strOperand != null) {
            OPERANDS.setProperty(strOperand, className);
            PRIORITIES.setProperty(strOperand, strPriority);
        }
    }
    /**
     * Returns the type name of the whole formula, or null when parsing yields no expression.
     */
    public String checkSyntax(
        String strFormula,
        IMExpressionContext iec)
        throws IMException {
        IMExpression ixs = parse(strFormula, iec, MODE_SYNTAX);
        if (ixs == null) {
            return null;
        } else {
            return ixs.getType();
        }
    }
    /**
     * A datetime result has its SQL passed through IMTypeDA_TM.convertFromMySQL once, at the top,
     * after the whole tree is built; inner datetime nodes keep the form the functions produced.
     */
    public IMExpression getExpressionSQL(
        String strFormula,
        IMExpressionContext iec)
        throws IMException {
        IMExpression ixs = parse(strFormula, iec, MODE_SQL);
        Helper.DEBUG("getExpressionSQL", "result type: " + ixs.getType());
        if (ixs != null
            && ixs.getSQL() != null
            && ixs.getType().equals("datetime")) {
            Helper.DEBUG(
                "getExpressionSQL",
                "converted: " + IMTypeDA_TM.convertFromMySQL(ixs.getSQL()));
            ixs.setSQL(IMTypeDA_TM.convertFromMySQL(ixs.getSQL()));
        }
        return ixs;
    }
    /**
     * Unwraps the SQL from getExpressionSQL, returning null when there is no expression; getValue
     * below does the same for value mode.
     */
    public String getSQL(
        String strFormula,
        IMExpressionContext iec)
        throws IMException {
        IMExpression ixs = getExpressionSQL(strFormula, iec);
        if (ixs == null) {
            return null;
        } else {
            return ixs.getSQL();
        }
    }
    public IMExpression getExpressionValue(
        String strFormula,
        IMExpressionContext iec)
        throws IMException {
        return parse(strFormula, iec, MODE_VALUE);
    }
    public String getValue(String strFormula, IMExpressionContext iec)
        throws IMException {
        IMExpression ixs = getExpressionValue(strFormula, iec);
        if (ixs == null) {
            return null;
        } else {
            Helper.DEBUG(
                "formula:"
                    + strFormula
                    + " value returned:"
                    + ixs.getValue());
            return ixs.getValue();
        }
    }
    /**
     * Scans left to right and returns the index where strFind first starts at bracket depth zero
     * and outside double quotes, or -1. Searching "," in f(a,b),c returns 6, because the comma at
     * 3 lies inside brackets. When nothing is found, it throws on unbalanced brackets or an open
     * quote.
     */
    protected int findOnTopLevel(String strTerm, String strFind)
        throws IMException {
        int iPosition = 0;
        int iBracketCounter = 0;
        boolean bQuote = false;
        while (!"".equals(strTerm)){
            if (!bQuote && iBracketCounter == 0 && strTerm.startsWith(strFind)){
                return iPosition;
            }
            String strFirstLetter = strTerm.substring(0, 1);
            if (!bQuote && strFirstLetter.equals(CONSTANT_OPENBRACKET)){
                iBracketCounter++;
            }
            else if (!bQuote && strFirstLetter.equals(CONSTANT_CLOSEBRACKET)){
                iBracketCounter--;
                if (iBracketCounter < 0){
                    throw new IMException("Bracket mismatch!");
                }
            }
            else if (strFirstLetter.equals(CONSTANT_QUOTE)){
                bQuote = !bQuote;
            }
            else if(strFirstLetter.equals(CONSTANT_PROTECTOR)){
                // Inside quotes a backslash skips the next character, so an escaped quote does not
                // end the string; outside quotes it is an ordinary character.
                if(bQuote && strTerm.length() > 1){
                    //Skip the protected character
                    iPosition++;
                    strTerm = strTerm.substring(1);
                }
            }
            iPosition++;
            strTerm = strTerm.substring(1);
        }
        if (iBracketCounter != 0){
            throw new IMException("Bracket mismatch!");
        }
        if (bQuote){
            throw new IMException("Quote mismatch!");
        }
        return -1;
    }    
    /**
     * Mirror of findOnTopLevel that scans from the end and returns the index of the last character
     * of the rightmost top-level match. Scanning backwards, a closing bracket opens a level and an
     * opening bracket closes one. Searching "+" in a+b*c returns 1.
     */
    protected int findOnTopLevelReverse(String strTerm, String strFind)
        throws IMException {
        int iPosition = strTerm.length()-1;
        int iBracketCounter = 0;
        boolean bQuote = false;
        while (!"".equals(strTerm)){
            if (!bQuote && iBracketCounter == 0 && strTerm.endsWith(strFind)){
                return iPosition;
            }
            String strLastLetter = strTerm.substring(strTerm.length()-1);
            if (!bQuote && strLastLetter.equals(CONSTANT_CLOSEBRACKET)){
                iBracketCounter++;
            }
            else if (!bQuote && strLastLetter.equals(CONSTANT_OPENBRACKET)){
                iBracketCounter--;
                if (iBracketCounter < 0){
                    throw new IMException("Bracket mismatch!");
                }
            }
            else if (strLastLetter.equals(CONSTANT_QUOTE)){
                // Only a quote directly preceded by a backslash while inside a quoted part counts
                // as escaped; both characters are consumed together and the quote state is
                // unchanged.
                if(bQuote 
                    && strTerm.length() > 1 
                    && strTerm.substring(strTerm.length()-2, strTerm.length()-1).equals(CONSTANT_PROTECTOR))
                {
                    //It's a protected quote 
                    iPosition--;
                    strTerm = strTerm.substring(0,strTerm.length()-1);
                }
                else{
                    bQuote = !bQuote;
                }

            }
            iPosition--;
            strTerm = strTerm.substring(0, strTerm.length() - 1);
        }                
        if (iBracketCounter != 0){
            throw new IMException("Bracket mismatch!");
        }
        if (bQuote){
            throw new IMException("Quote mismatch!");
        }
        return -1;
    }
    /**
     * Each call returns one IMExpression for its substring, built in the given mode from the
     * results of its recursive sub-calls.
     */
    protected IMExpression parse(
        String strFormula,
        IMExpressionContext iec,
        String strMode)
        throws IMException {
        Helper.DEBUG(
            "IMExpression",
            "Parser, Formula: " + strFormula + " Mode: " + strMode);
        strFormula = strFormula.trim();
        // An empty formula becomes a leaf built from the context's view of ""; in value mode a
        // null value from the context is an error.
        if (strFormula.length() == 0) {	
            if (strMode.equals(MODE_SYNTAX)) {
                return new IMExpression(iec.getType(""));
            } else if (strMode.equals(MODE_SQL)) {							
                return new IMExpression(
                    iec.getType(""),
                    iec.getSQL(""),
                    "");
            } else if (strMode.equals(MODE_VALUE)) {
                String strValue = iec.getValue("");
                if (strValue == null) {
                    throw new IMException(
                        "Value from context is null, formula is empty string");
                } else {
                    return new IMExpression(iec.getType(""), "", "", strValue);
                }
            }
        }

        // Chooses the operator to split at: the lowest priority number wins, and among equal
        // priorities the rightmost top-level position wins. This makes chains left-associative, so
        // a-b-c splits into a-b and c. Candidates with a higher number than the current best are
        // skipped without scanning. For a+b*c, + (10) beats * (20) whichever is visited first,
        // giving a and b*c.
        String strOperand = null;
        int iPosition = -1;
        int prior_low = Integer.MAX_VALUE;
        Iterator it = OPERANDS.keySet().iterator();
        while (it.hasNext()) {
            String strOperandCandidate = (String) it.next();
            int prior_tmp =
                Integer.parseInt(
                    PRIORITIES.getProperty(strOperandCandidate));
            if(prior_tmp > prior_low){
                continue;
            }
            int iPositionCandidate =
                findOnTopLevelReverse(strFormula, strOperandCandidate);
            if (iPositionCandidate != -1 &&
                (prior_tmp < prior_low || iPositionCandidate > iPosition)) {
                //if (priority of candidate is less) or (iPosition of candidate is greater outside bracket)
                Helper.DEBUG(
                    "IMExpression",
                    "Operand found: " + strOperandCandidate);
                iPosition = iPositionCandidate;
                strOperand = strOperandCandidate;
                prior_low = prior_tmp; 				
            }
        }
        // Both sides must be non-empty, so a leading sign, as in -5, is reported as a missing left
        // parameter.
        if (strOperand != null) {
            String strFormulaFirstHalf =
                strFormula.substring(0, iPosition);
            String strFormulaSecondHalf;
            if (iPosition == strFormula.length()) {
                strFormulaSecondHalf = "";
            } else {
                strFormulaSecondHalf =
                    strFormula.substring(iPosition + 1);
            }
            if ("".equals(strFormulaFirstHalf)){
                throw new IMException("Left parameter of operator '" + strOperand + "' is missing (right parameter is" + strFormulaSecondHalf +") !");
            }
            if ("".equals(strFormulaSecondHalf)){
                throw new IMException("Right parameter of operator '" + strOperand + "' is missing (left parameter is" + strFormulaFirstHalf +") !");
            }
            IMExpression ixsFirstParam =
                parse(strFormulaFirstHalf, iec, strMode);
            IMExpression ixsSecondParam =
                parse(strFormulaSecondHalf, iec, strMode);
            IMExpressionFunction iexFunction = null;
            try {
                iexFunction =
                    (IMExpressionFunction) Class
                        .forName(OPERANDS.getProperty(strOperand))
                        .newInstance();
            } catch (Exception e) {
                throw new IMException(
                    "Cannot assign class to operator: " + strOperand);
            }
            // Syntax mode asks the function for a result type, value mode for a computed value and
            // SQL mode for SQL; the two sub-expressions are passed in formula order.
            if (strMode.equals(MODE_SYNTAX)) {
                return iexFunction.getResult(
                    iec,
                    new IMExpression[] {
                        ixsFirstParam,
                        ixsSecondParam });
            } else if (strMode.equals(MODE_VALUE)) {
                return iexFunction.getValue(
                    iec,
                    new IMExpression[] {
                        ixsFirstParam,
                        ixsSecondParam });
            }  else if (strMode.equals(MODE_SQL)) {
                // Layout contexts are passed to addInvolvedColids before the SQL is built, both
                // here and for function calls below.
                if (iec instanceof IMExpressionContextLayout) {
                    iexFunction.addInvolvedColids(
                        (IMExpressionContextLayout) iec);
                }
                return iexFunction.getSQL(
                    iec,
                    new IMExpression[] {
                        ixsFirstParam,
                        ixsSecondParam });
            }
        }
        // Only reached when no top-level operator exists. A formula ending in ) is split at its
        // first top-level (: the text before it names the function, and an empty name selects the
        // bracket function.
        if (strFormula
            .substring(strFormula.length() - 1)
            .equals(CONSTANT_CLOSEBRACKET)) {
            //Function or Bracket
            int iOpenBracket = findOnTopLevel(strFormula, CONSTANT_OPENBRACKET);
            if (iOpenBracket != -1) {
                //Function
                String strFunction =
                    strFormula.substring(0, iOpenBracket);
                Helper.DEBUG("IMExpression", "Function found: " + strFunction);
                String strFunctionClass = FUNCTIONS.getProperty(strFunction);
                if(strFunctionClass == null){
                    throw new IMException("Undefined function: "+ strFunction);
                }
                IMExpressionFunction iexFunction = null;
                try {
                    iexFunction =
                        (IMExpressionFunction) Class
                            .forName(strFunctionClass)
                            .newInstance();
                } catch (Exception e) {
                    throw new IMException(
                        "Cannot assign class to function: " + strFunctionClass);
                }
                if(iexFunction == null){
                    throw new IMException("Cannot assign class to function (2): " + strFunctionClass);
                }               
                // Arguments are split at top-level commas and empty pieces are dropped, so
                // curdatetime() passes no arguments and max(a,,b) passes two.
                List lstParameter = new ArrayList();
                strFormula =
                    strFormula.substring(
                        iOpenBracket + 1,
                        strFormula.length() - 1);
                boolean bDone = false;
                while (!bDone) {
                    iOpenBracket =
                        findOnTopLevel(strFormula, CONSTANT_PARAMETER_DELIMITER);
                    String strParam = null;
                    if (iOpenBracket != -1) {
                        strParam = strFormula.substring(0, iOpenBracket);
                        strFormula = strFormula.substring(iOpenBracket + 1);
                    } 
                    else {
                        strParam = strFormula;
                        bDone = true; // if the parsing is done
                    }
                    if(!"".equals(strParam)){
                        lstParameter.add(
                            parse(strParam, iec, strMode));
                    }
                }
                if (strMode.equals(MODE_SYNTAX)) {
                    return iexFunction.getResult(
                        iec,
                        (IMExpression[]) lstParameter.toArray(
                            new IMExpression[] {
                        }));
                } else if(strMode.equals(MODE_SQL)){
                    if (iec instanceof IMExpressionContextLayout) {
                        iexFunction.addInvolvedColids(
                            (IMExpressionContextLayout) iec);
                    }
                    return iexFunction.getSQL(
                        iec,
                        (IMExpression[]) lstParameter.toArray(
                            new IMExpression[] {}));
                } else if (strMode.equals(MODE_VALUE)) {
                    return iexFunction.getValue(
                        iec,
                        (IMExpression[]) lstParameter.toArray(
                            new IMExpression[] {
                        }));
                }
            }
        }
        // Leaf token: the context supplies its type, SQL and value. SQL mode keeps the token text
        // as the third field, and in value mode a null value from the context is an error.
        if (strMode.equals(MODE_SYNTAX)) {
            return new IMExpression(iec.getType(strFormula));
        } else if (strMode.equals(MODE_SQL)) {
            return new IMExpression(
                iec.getType(strFormula),
                iec.getSQL(strFormula),
                strFormula);
        } else if (strMode.equals(MODE_VALUE)) {
            String strValue = iec.getValue(strFormula);
            if (strValue == null) {
                throw new IMException(
                    "Value from context is null, formula: '"+strFormula+"'");
            } else {
                return new IMExpression(
                    iec.getType(strFormula),
                    "",
                    strFormula,
                    strValue);
            }
        }
        // Only reached for a mode string other than the three MODE constants.
        return null;
    }	
}
