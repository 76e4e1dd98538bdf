/*
 * Implements a two-operand boolean AND in three forms that share one check. getResult validates
 * the arity and that both operands are typed boolean, and yields a boolean-typed result. getSQL
 * and getValue call it first, then either wrap both operand SQL strings in an AND clause or
 * combine their evaluated values, where "1" stands for true.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionAnd extends IMExpressionFunction{

	public IMExpressionFunctionAnd() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
		int numberOfParams = params.length;
		// Together the two bounds reject any count other than two, before params[0] and params[1]
		// are read.
		if ((numberOfParams < 2 ) || (numberOfParams > 2 ))
		{
		  throw new IMException("Function 'And' called with " + numberOfParams + " parameters");
		}

		//and function has exactly two params 
		//we are interested in both so get them from the params
		String type1 = null;
		String type2 = null;


		type1 = params[0].getType();
		type2 = params[1].getType();
		
		
		if (type1.equals("boolean") && 
		    type2.equals("boolean") ) 
		{
		  return new IMExpression("boolean");
		}
		throw new IMException("Function 'And' called with illegal types: " + type1 + " and " + type2);
	}	

	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
	  String sqlParam2 = params[1].getSQL();
		String exUndSQL = " ( "+ sqlParam1 + " AND " + sqlParam2 + " ) ";
	  return new IMExpression(result.getType(), exUndSQL);
	}
	
	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String value1 = params[0].getValue();
	  String value2 = params[1].getValue();
	  // Only the exact string "1" counts as true, so null, "0" or any other text on either side
	  // yields "0"; for example "1" and "true" gives "0".
	  String valueUndValue = (("1".equals(value1)) &&
                            ("1".equals(value2)) ?  
                            "1" : "0");

	  return new IMExpression(result.getType(),"",null,valueUndValue);
	}	
	

}
