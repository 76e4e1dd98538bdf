/*
 * Checks the formula evaluator three ways on each formula: checkSyntax returns the result type,
 * getValue computes the value in Java, and the getSQL expression, run on the studies table for the
 * first study, must give the same text. The layout context takes stored fields from a fixed map
 * and reads the calculated field NPST from the database. A result-row context reads its fields
 * from a WorklistResult row. Type mismatches, wrong argument types, division by zero and unset
 * fields all surface as IMException.
 */
package mellevex.expression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.TestRow;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

class IMExpressionEvaluatorTest {

	/**
	 * A layout context on the first study of the data set: its stored fields as a row, calculated
	 * ones from the database, aggregates over the records of the parent field's value.
	 */
	static final IMExpressionContextLayout STUDY = new IMExpressionContextLayout() {
		// These are the study's stored field values. Any colid not listed here, other than NPST,
		// gets null from Map.get. STAT 80 makes the if() case give "final".
		final Map<String, String> m_row = Map.of("SYUI", "1.2.840.1.1", "PAID", "P1", "PANM", "Doe^Jane", "STAT", "80",
				"SYDT", "20240105_083000");

		@Override
		protected String getFieldValue(String colid) throws IMException {
			try {
				// NPST is not in the map, so it is read through getActualValue from the database.
				// The checked SQLException has to be rewrapped because getFieldValue declares only
				// IMException.
				return "NPST".equals(colid) ? getActualValue("NPST") : m_row.get(colid);
			} catch (java.sql.SQLException e) {
				throw new IMException(e.getMessage());
			}
		}
	};

	final IMExpressionEvaluator m_evaluator = new IMExpressionEvaluator();

	@BeforeAll
	static void loadData() throws Exception {
		TestDB.reset();
	}

	/** @return the value the database gives the formula's SQL on the study's record */
	private String sqlValue(String formula) throws Exception {
		try (Statement st = IMEnv.getDB().createStatement();
				ResultSet rs = st.executeQuery("SELECT " + m_evaluator.getSQL(formula, STUDY) + " FROM studies WHERE STYIUID='1.2.840.1.1'")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void formulaHasTheSameValueAsItsSqlOnTheDatabase() throws Exception {
		// Each case holds a formula, its type and its value. 8-3-2 gives 3, so minus groups left
		// to right. 7/2*2+1 gives 7, so division truncates: 3 times 2 plus 1. SYDT-3600S*2 takes
		// off 7200 seconds, so * binds tighter than -. The interval of 376200 seconds is 4 days
		// (345600) plus 30600, and dividing by 86400S gives 4 with the fraction dropped. The
		// aggregates run over the records of patient P1, which have STAT 80 and 100: sum 180 minus
		// min 80 gives 100, and the average is 90.
		String[][] cases = { { "(1=1)&(2>1)^0=1", "boolean", "1" }, { "not(1>2)|\"a\"=\"b\"", "boolean", "1" },
				{ "8-3-2", "number", "3" }, { "7/2*2+1", "number", "7" }, { "if(STAT>50,\"final\",\"draft\")", "string", "final" },
				{ "hasvalue(PANM)&hasvalue(SYDT)", "boolean", "1" }, { "PANM=\"Doe^Jane\"", "boolean", "1" },
				{ "20240105_083000+90S", "datetime", "20240105_083130" }, { "SYDT-3600S*2", "datetime", "20240105_063000" },
				{ "SYDT-20240101_000000", "interval", "376200" }, { "(SYDT-20240101_000000)/86400S", "number", "4" },
				{ "age(SYDT)>86400S", "boolean", "1" }, { "age(curdatetime())<5S", "boolean", "1" }, { "NPST*10", "number", "20" },
				{ "count(SYUI,PAID)", "number", "2" }, { "countif(STAT,100,PAID)", "number", "1" },
				{ "sum(STAT,PAID)-min(STAT,PAID)", "number", "100" }, { "avg(STAT,PAID)", "number", "90" },
				{ "max(SYDT,PAID)", "datetime", "20240612_171500" } };
		for (String[] c : cases) {
			assertEquals(c[1], m_evaluator.checkSyntax(c[0], STUDY), c[0]);
			assertEquals(c[2], m_evaluator.getValue(c[0], STUDY), c[0]);
			assertEquals(c[2], sqlValue(c[0]), c[0]);
		}
		// This case goes through the SQL path only, without checkSyntax or getValue.
		assertEquals("1", sqlValue("scheduled=\"SC\""));
	}

	@Test
	void calculatedFieldIsReadFromTheDatabaseForTheContextsRecord() throws Exception {
		// Asking for the calculated field returns one value, the one for the context's record.
		assertArrayEquals(new String[] { "2" }, STUDY.getActualValues("NPST"));
		assertEquals("2", STUDY.getActualValue("NPST"));
	}

	@Test
	void illegalFormulasAreRefused() {
		// Type errors are caught by checkSyntax: a number plus a string, age on a number field,
		// and count without the second, grouping field that every aggregate above has.
		assertTrue(assertThrows(IMException.class, () -> m_evaluator.checkSyntax("1+\"a\"", STUDY)).getMessage().contains("illegal types"));
		assertThrows(IMException.class, () -> m_evaluator.checkSyntax("age(STAT)", STUDY));
		assertThrows(IMException.class, () -> m_evaluator.checkSyntax("count(SYUI)", STUDY));
		// Division by zero and max over a computed expression pass checkSyntax here but fail in
		// getValue.
		assertTrue(assertThrows(IMException.class, () -> m_evaluator.getValue("1/(2-2)", STUDY)).getMessage().contains("zero"));
		assertThrows(IMException.class, () -> m_evaluator.getValue("max(STAT+1,PAID)", STUDY));
	}

	@Test
	void formulaOnAResultRow() throws Exception {
		IMRequest request = new IMRequest();
		// The filter picks the second study, and cFields picks the columns the row context can
		// see.
		request.setProperty("cFilter_SYUI", "1.2.840.1.2");
		request.setProperty("cFields", "STAT,SDAT,PANM");
		TableDescriptor td = TestRow.descriptor();
		td.setTableParams(new TableParams(request));
		IMSession session = new IMSession();
		session.regID = "admin";
		WorklistResult result = new WorklistResult(session, td);
		result.next();
		IMExpressionContextResult row = new IMExpressionContextResult(result);
		assertEquals("datetime", m_evaluator.checkSyntax("SDAT", row));
		assertEquals("approved 163", m_evaluator.getValue("if(STAT>90,\"approved \",\"\")", row)
				+ m_evaluator.getValue("(SDAT-20240101_000000)/86400S", row));
		// A result-row context offers no SQL, and a name that is not one of its fields is refused.
		assertThrows(IMException.class, () -> m_evaluator.getSQL("STAT+1", row));
		assertThrows(IMException.class, () -> m_evaluator.checkSyntax("XXXX=\"x\"", row), "not a field");

		// For this record, getValue on SDAT or STIM throws an exception whose message contains
		// UnSet, instead of returning a value.
		request.setProperty("cFilter_SYUI", "1.2.3.1");
		request.setProperty("cFields", "SDAT,STIM");
		td.setTableParams(new TableParams(request));
		WorklistResult order = new WorklistResult(session, td);
		order.next();
		IMExpressionContextResult unset = new IMExpressionContextResult(order);
		for (String colid : new String[] { "SDAT", "STIM" })
			assertTrue(assertThrows(IMException.class, () -> unset.getValue(colid), colid).getMessage().contains("UnSet"), colid);
	}
}
