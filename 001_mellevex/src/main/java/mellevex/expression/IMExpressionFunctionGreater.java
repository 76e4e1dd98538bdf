/*
 * Provides the ">" comparison for two number or two interval operands. getResult enforces the
 * arity and the type pairing and declares a boolean result. getSQL joins the operand fragments
 * with ">", and getValue parses both evaluated strings as int and returns "1" or "0". Each of them
 * calls getResult first, so bad input fails before an operand is read.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionGreater extends IMExpressionFunction{

	public IMExpressionFunctionGreater() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  int numberOfParams = params.length;
		if (numberOfParams != 2 )
		{
		  throw new IMException("Function 'greater' called with " + numberOfParams + " parameters");
		}
		//greater function has exactly two params 
		//we are interested in both so get them from the params
		String type1 = null;
		String type2 = null;


		type1 = params[0].getType();
		type2 = params[1].getType();
		
		if ((type1.equals("number") && type2.equals("number")) ||
		    (type1.equals("interval") && type2.equals("interval"))
		    )
		{
		  return new IMExpression("boolean");
		}
		throw new IMException("Function 'greater' called with illegal types: " + type1 + " and " + type2);
	}	

	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
	  String sqlParam2 = params[1].getSQL();
		String exGreaterSQL = " ( "+ sqlParam1 + " > " + sqlParam2 + " ) ";
	  return new IMExpression(result.getType(), exGreaterSQL);
	}
	
	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
    //just to fail when something is wrong
    IMExpression result = getResult(context, params);
    String value1 = params[0].getValue();
    String value2 = params[1].getValue();
    // Each operand is parsed in its own try, so the error names the value that failed; for example
    // "7" and "x" reports 'x'. A null value also ends here, because parseInt throws
    // NumberFormatException for it.
    int value1Int=0;
    try {
      value1Int = Integer.parseInt(value1);
    } catch(NumberFormatException n)
    {
      throw new IMException("Value is not valid:'"+value1+"'");
    }
    String valueGreaterValue;
    try {
      // The comparison is numeric, so "10" and "9" give "1" even though "10" sorts before "9" as
      // text; values beyond the int range fail as not valid.
      valueGreaterValue = ( value1Int > Integer.parseInt(value2)) ?  
                                 "1" : "0";
    } catch(NumberFormatException n)
    {
      throw new IMException("Value is not valid:'"+value2+"'");
    }

    return new IMExpression(result.getType(),"",null,valueGreaterValue);
	}  		

}
