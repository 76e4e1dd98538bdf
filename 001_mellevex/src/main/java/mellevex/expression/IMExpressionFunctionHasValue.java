/*
 * Builds a one-operand test for whether an operand holds a value. getResult only checks that
 * exactly one operand is given, so any type is accepted, and it declares a boolean result. getSQL
 * emits a NOT( ISNULL(x) OR x='' ) clause. getValue applies a matching rule to the evaluated
 * string, treating null, the text NULL in any letter case and the empty string as having no value.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

public class IMExpressionFunctionHasValue extends IMExpressionFunction{

	public IMExpressionFunctionHasValue() { }

	public IMExpression getResult(IMExpressionContext context, IMExpression [] params) throws IMException
	{
    int numberOfParams = params.length;
    if (numberOfParams != 1 )
    {
      throw new IMException("Function 'hasvalue' called with " + numberOfParams + " parameters");
    }

		return new IMExpression("boolean");
	}	

	public IMExpression getSQL(IMExpressionContext context, IMExpression [] params) throws IMException
	{
    int numberOfParams = params.length;
    if (numberOfParams != 1 )
    {
      throw new IMException("Function 'hasvalue' called with " + numberOfParams + " parameters");
    }
    //just to fail when something is wrong
    IMExpression result = getResult(context, params);
    String sqlParam = params[0].getSQL();
    String hasValSQL;
    //we need some special handling when we check for a datetime...
    if ("datetime".equals(params[0].getType()))
    {
      String colId = params[0].getFormula();
      if (colId != null) 
      {
         String dbName = IMBaseFieldManager.staticGetDbName(colId);
         if (dbName != null)
         {
           //dbname can be multiple objects -> dbname is comma separated 
           //concat them to one thing 
           if (dbName.indexOf(',') != -1)
           {
             dbName = " CONCAT( " + dbName + " ) ";
           }
           hasValSQL = " NOT( ISNULL( "+ dbName + " ) OR ( " + dbName + "='' ) ) ";
         } else
         {
           throw new IMException("Datetime dbname is null in hasvalue!");
         }
      } else
      {
        throw new IMException("Datetime colid is null in hasvalue!");
      }
    } else
    {
      hasValSQL = " NOT( ISNULL( "+ sqlParam + " ) OR ( " + sqlParam + "='') ) ";
    }
    Helper.DEBUG("hasvalue expression:"+hasValSQL);

    return new IMExpression(result.getType(), hasValSQL);
	}		

	public IMExpression getValue(IMExpressionContext context, IMExpression [] params) throws IMException
	{
    IMExpression result = getResult(context, params);
    String value = params[0].getValue();

 	  String valueID="1";
    Helper.DEBUG("hasvalue value:"+value);
    if ((value == null) || 
         ("NULL".equals(value.toUpperCase()))
        || ("".equals(value)))
    {
      valueID = "0";  
    } 
    //check for datetime fields here
    if ("datetime".equals(params[0].getType())) 
    {
      if ("_".equals(value))
      {
        valueID = "0";
      }
    }
    Helper.DEBUG("hasvalue result:"+valueID);
    return new IMExpression(result.getType(),"", null, valueID);
	}		


}
