/*
 * Resolves expression tokens against one Result row: literals are handled by the base context, and
 * any other token is taken as a column ID. The column's type comes from its IMType and its value
 * from the row. A token that neither the base class nor the row can resolve raises an IMException
 * instead of returning null.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

public class IMExpressionContextResult extends IMExpressionContext {

	protected final String m_layoutType;
	
	protected final Result m_result;

	public IMExpressionContextResult(Result result, String layoutType) {
		m_result = result;
		m_layoutType = layoutType;
	}
	
	public IMExpressionContextResult(Result result) {
		this(result, null);
	}

	public String getType(String strColID) throws IMException {
		Helper.DEBUG("colid:" + strColID + " dbtype:"+ IMBaseFieldManager.staticGetDbType(strColID));
		String strReturn = super.getType(strColID);
		if (strReturn == null) {
			// A non-literal must be a column of the result's field manager. Date types map to
			// datetime, number types or an INT database type map to number, and everything else
			// maps to string.
			if (m_result.getFieldManager().getTableName(strColID) != null) {
				IMType imtype = IMType.getTypeForColid(strColID);
				
				if (imtype instanceof IMTypeDate) {
					strReturn = "datetime";
				} else if (imtype instanceof IMTypeNumber ||
					"INT".equals(IMBaseFieldManager.staticGetDbType(strColID))){
					strReturn = "number";	
				} else {
					strReturn = "string";
				}
			}
			else {
				throw new IMException("Illegal variable: "+strColID);
			}
		}
		return strReturn;
	}

	public String getSQL(String strColID) throws IMException {
		String strReturn = super.getSQL(strColID);
		// Column IDs get no SQL here, so SQL mode accepts only literals.
		if (strReturn == null) {
			throw new IMException("Illegal variable: "+strColID);
		}
		return strReturn;
	}

	public String getValue(String strColID) throws IMException {
		String strReturn = super.getValue(strColID);
		if (strReturn == null) {
			strReturn = m_result.getValue(strColID);
			if (strReturn == null) {
				throw new IMException("UnSet variable: "+strColID);
			}
			
			// Date-only values get a zero time and time-only values a zero date, so both take the
			// underscore form of a datetime literal.
			IMType imt = IMType.getTypeForColid(strColID);
			if (imt instanceof IMTypeDA) 
				strReturn = strReturn+ "_000000"; 
			else if (imt instanceof IMTypeTM) 
				strReturn = "00000000_" +  strReturn; 
		}
		return strReturn;
	}
	
	public String getLayoutType() throws IMException {
		return m_layoutType;
	}

}
