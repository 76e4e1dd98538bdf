package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

/**
 * Conditional with three operands: a boolean condition followed by two branches of the same type.
 */
public class IMExpressionFunctionIf extends IMExpressionFunction{
	



	public IMExpressionFunctionIf() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  int numberOfParams = params.length;
	  if (numberOfParams != 3 )
	  {
		 throw new IMException("Function 'if' called with " + numberOfParams + " parameters");
	  }
	  //function if has exactly 3 params 
	  //the first one is the condition
	  //the type of the second one is the result type (down below)
	  IMExpression paramIf = null;
	  //type is boolean
	  paramIf = params[0];
	  //only boolean values allowed and equal second- and third arg
	  if (paramIf.getType().equals("boolean") && (params[1].getType().equals(params[2].getType())) )
	  {
		  return new IMExpression(params[1].getType());
	  }
	  else
	  {
		throw new IMException("Function 'if' called with illegal types: " + params[0].getType() + " , "+params[1].getType()+" and "+params[2].getType());
	  }
	}		

	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  Helper.DEBUG("functionif", "runs");
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
	  String sqlParam2 = params[1].getSQL();
	  String sqlParam3 = params[2].getSQL();
		String exIfSQL = " IF( "+ sqlParam1 + " , " + sqlParam2 + " , " + sqlParam3 + " ) ";
	  Helper.DEBUG("functionif","SQL:"+exIfSQL);
	  return new IMExpression(result.getType(), exIfSQL);
	}
	
	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  // Both branch values are read even though only one is returned.
	  String value1 = params[0].getValue();
	  String value2 = params[1].getValue();
	  String value3 = params[2].getValue();
	  // Only "1" selects the second operand; null, "0" or any other value selects the third.
	  String valueIF = ("1".equals(value1) ? value2 : value3);
    return new IMExpression(result.getType(),"", null, valueIF);
	}	


}
