/*
 * Implements a two-operand boolean OR. getResult requires two boolean-typed operands and declares
 * a boolean result. getSQL joins the operand fragments into a parenthesised OR clause, and
 * getValue combines the evaluated strings into "1" or "0". Each of them calls getResult first, so
 * wrong input fails before any operand is read.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionOr extends IMExpressionFunction{

	public IMExpressionFunctionOr() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
    int numberOfParams = params.length;
    // The two bounds together admit exactly two operands, so params[1] exists when it is read
    // below.
    if ((numberOfParams < 2 ) || (numberOfParams > 2 ))
    {
      throw new IMException("Function 'Or' called with " + numberOfParams + " parameters");
    }

    //Or function has exactly two params 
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

		throw new IMException("Function 'Or' called with illegal types: " + type1 + " and " + type2);
	}	

	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
  {
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
	  String sqlParam2 = params[1].getSQL();
		String exOrSQL = " ( "+ sqlParam1 + " OR " + sqlParam2 + " ) ";
	  return new IMExpression(result.getType(), exOrSQL);
	}	
	
	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String value1 = params[0].getValue();
	  String value2 = params[1].getValue();
	  // The result is true when either value is exactly "1"; null or any other text counts as
	  // false, so null and "1" gives "1" and "0" and "yes" gives "0".
	  String valueOrValue = (("1".equals(value1)) ||
                           ("1".equals(value2)) ?  
                           "1" : "0");
	  return new IMExpression(result.getType(), "", null, valueOrValue);
	}

}
