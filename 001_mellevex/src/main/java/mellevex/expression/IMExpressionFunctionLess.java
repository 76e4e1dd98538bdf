/*
 * Provides the "<" comparison for two number or two interval operands. getResult checks that there
 * are exactly two operands with a matching allowed type and declares a boolean result. getSQL
 * joins the operand fragments with "<", and getValue parses both evaluated strings as int and
 * returns "1" or "0". Both call getResult first, so wrong arity or types fail before the operands
 * are touched.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionLess extends IMExpressionFunction{

	public IMExpressionFunctionLess() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  int numberOfParams = params.length;
    if (numberOfParams != 2 )
    {
      throw new IMException("Function 'less' called with " + numberOfParams + " parameters");
    }
    //less function has exactly two params 
    //we are interested in both so get them from the params
    String type1 = null;
    String type2 = null;


    type1 = params[0].getType();
    type2 = params[1].getType();
		
		if ( (type1.equals("number") && type2.equals("number")) ||
		     (type1.equals("interval") && type2.equals("interval"))
		    )
		{
		  return new IMExpression("boolean");
		}
		throw new IMException("Function 'less' called with illegal types: " + type1 + " and " + type2);
	}		

	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String sqlParam1 = params[0].getSQL();
	  String sqlParam2 = params[1].getSQL();
		String exLessSQL = " ( "+ sqlParam1 + " < " + sqlParam2 + " ) ";
	  return new IMExpression(result.getType(), exLessSQL);
	}	

	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
	  //just to fail when something is wrong
	  IMExpression result = getResult(context, params);
	  String value1 = params[0].getValue();
	  String value2 = params[1].getValue();
	  // The operands are parsed in separate try blocks so the exception quotes the value that
	  // failed; a null value fails too, because parseInt throws NumberFormatException for it.
	  int value1Int=0;
	  try {
	    value1Int = Integer.parseInt(value1);
	  } catch(NumberFormatException n)
	  {
	    throw new IMException("Value is not valid:'"+value1+"'");
	  }
	  String valueLessValue;
	  try {
	    // For example "-3" and "2" give "1", and "4" and "4" give "0"; numbers outside the int
	    // range are reported as not valid.
	    valueLessValue = ( value1Int < Integer.parseInt(value2)) ?  
	                                 "1" : "0";
	  } catch(NumberFormatException n)
    {
      throw new IMException("Value is not valid:'"+value2+"'");
    }

	  return new IMExpression(result.getType(),"", null, valueLessValue);
	}	  	

}
