/*
 * Implements a two-operand boolean XOR. getResult requires two boolean-typed operands and declares
 * a boolean result. getSQL renders a parenthesised XOR of the operand fragments, and getValue
 * computes "1" or "0" from the evaluated strings. Both call getResult first so that bad arity or
 * types fail before params is indexed.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionXor extends IMExpressionFunction{

	public IMExpressionFunctionXor() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
    int numberOfParams = params.length;
    if ((numberOfParams < 2 ) || (numberOfParams > 2 ))
    {
      throw new IMException("Function 'Xor' called with " + numberOfParams + " parameters");
    }
    //Xor function has exactly two params 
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

		throw new IMException("Function 'Xor' called with illegal types: " + type1 + " and " + type2);
	}	

	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
  {
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
	  String sqlParam2 = params[1].getSQL();
		String exXorSQL = " ( "+ sqlParam1 + " XOR " + sqlParam2 + " ) ";
	  return new IMExpression(result.getType(), exXorSQL);
	}	
	
	
	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String value1 = params[0].getValue();
	  String value2 = params[1].getValue();
	  String valueXorValue = 
	    (("1".equals(value1) && "0".equals(value2)) || 
       ("0".equals(value1) && "1".equals(value2)) ?  
      "1" : "0");
	  return new IMExpression(result.getType(), "", null, valueXorValue);
	}

}
