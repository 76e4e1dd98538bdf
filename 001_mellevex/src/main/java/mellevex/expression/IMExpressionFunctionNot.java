/*
 * Negates a single boolean operand. getResult requires exactly one boolean-typed argument, getSQL
 * wraps its SQL in NOT ( ... ), and getValue flips the evaluated value. Both call getResult first
 * so that invalid input fails before params[0] is read.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionNot extends IMExpressionFunction{

	public IMExpressionFunctionNot() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
		int numberOfParams = params.length;
		// The pair of comparisons admits only a length of exactly one.
		if ((numberOfParams < 1 ) || (numberOfParams > 1 ))
		{
		  throw new IMException("Function 'Not' called with " + numberOfParams + " parameters");
		}

		//Not function has exactly one param 
		String type1 = null;


		type1 = params[0].getType();
		if (type1.equals("boolean")) 
		{
		  return new IMExpression("boolean");
		}
		throw new IMException("Function 'Not' called with illegal type: " + type1);
	}	
	
	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
		String notSQL = " NOT ( "+ sqlParam1 + " ) ";
	  return new IMExpression(result.getType(), notSQL);
	}
	
	
	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String value1 = params[0].getValue();
	  // Anything other than the exact string "1" is treated as false, so null, "0" or "true" all
	  // negate to "1".
	  String valueNot = ("1".equals(value1) ?
            "0" : "1");

    return new IMExpression(result.getType(),"", null, valueNot);
	}	

}
