/*
 * Exposes the rows of a Result as a repeating layout source. The result's current row serves as
 * the repeat cursor and every field is read from that row, and nothing is editable.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.Result;

public class ResultDataSource extends LayoutDataSource {

	private	final Result m_result;

	public ResultDataSource (IMSession imSession, Result result) {
		super (imSession);
		m_result = result;
		setRepeatPointer(null, 0); // move to first result
	}

	public String getValue_ (FieldPointer s) {
		return m_result.getValue (s.m_sfieldID);
	}

	public String getValue(String sfieldID){
		return m_result.getValue (sfieldID);
	}


	public int getRepeatCount(SourcePointer s){
		return m_result.countAll();
	}
	public int getRepeatPointer(SourcePointer s){
		return (int) m_result.getRowNum();
	}
	/**
	 * Moving backwards resets the result and then steps forward with next() until the row number
	 * reaches the target, so going from row 5 to row 2 resets first and then advances. If the rows
	 * run out first, it stops at the last row reached.
	 */
	public void setRepeatPointer(SourcePointer s,int iPtr ){
		if(iPtr< m_result.getRowNum()){
			m_result.reset();
		}
		while(iPtr> m_result.getRowNum()){
			if(!m_result.next())
				return;
		}
	}
	public String getFormInputName( FieldPointer f){
		return null;
	}
	public boolean isEditable( FieldPointer f){
		return false;
	}
	public boolean isEditable(SourcePointer s){
		return false;
	}
}
