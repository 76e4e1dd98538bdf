/*
 * Type-checks and renders an equality test. getResult accepts two operands of the same type
 * (number, interval, string or datetime) and reports a boolean result. getSQL emits a
 * parenthesised SQL "=" comparison of the operand fragments, and getValue compares the evaluated
 * strings and returns "1" or "0". Both call getResult first, so wrong input fails before any
 * operand is read.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionEquals extends IMExpressionFunction{
	
	public IMExpressionFunctionEquals() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  int numberOfParams = params.length;
		if (numberOfParams != 2 )
		{
		  throw new IMException("Function 'equals' called with " + numberOfParams + " parameters");
		}

		//equal function has exactly two params 
		//we are interested in both so get them from the params
		String type1 = null;
		String type2 = null;


		type1 = params[0].getType();
		type2 = params[1].getType();
		
		
		// Mixed pairs such as number with string are refused, and so are boolean operands, since
		// boolean is not in the list.
		if ( (type1.equals("number") && type2.equals("number")) ||
   		  (type1.equals("interval") && type2.equals("interval")) ||
        (type1.equals("string") && type2.equals("string")) ||
        (type1.equals("datetime") && type2.equals("datetime"))) 
		{
		  return new IMExpression("boolean");
		}
		throw new IMException("Function 'equals' called with illegal types: " + type1 + " and " + type2);
	}		
	
	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
	  String sqlParam2 = params[1].getSQL();
		String exEqualsSQL = " ( "+ sqlParam1 + " = " + sqlParam2 + " ) ";
	  return new IMExpression(result.getType(), exEqualsSQL);
	}
	
	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
    //just to fail when something is wrong
    IMExpression result = getResult(context, params);
    String value1 = params[0].getValue();
    String value2 = params[1].getValue();
    // Compares as text, so "5" and "05" are unequal; a null left value always gives "0", even when
    // both values are null.
    String valueEqualsValue = ((value1!=null) && (value1.equals(value2)) ?  
                                 "1" : "0");
	  return new IMExpression(result.getType(), "", null, valueEqualsValue);
	}    

}
