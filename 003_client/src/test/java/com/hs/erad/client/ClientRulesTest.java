/*
 * JUnit tests of the rules the client's jobs rest on. They cover how three-state check values
 * combine and advance, how a Message splits a response into areas, lists, rows and headers, how
 * DBModel selects a worklist and notifies its listeners, and how ScheduleGridModel's filter
 * matches a pending order against the shown modalities.
 */
package com.hs.erad.client;

import com.hs.erad.model.Modality;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.Procedure;
import com.hs.util.ThreeStateBoolean;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the jobs rest on: the tree's check states, the response format, the worklist
 * selection and the filter of the pending orders.
 */
class ClientRulesTest
{
	@Test
	void checkStatesCombineAndAdvance()
	{
		assertEquals(ThreeStateBoolean.TRUE, ThreeStateBoolean.TRUE.and(ThreeStateBoolean.TRUE));
		// Mixing a checked and an unchecked state gives PARTIAL, and PARTIAL combined with TRUE
		// stays PARTIAL.
		assertEquals(ThreeStateBoolean.PARTIAL, ThreeStateBoolean.TRUE.and(ThreeStateBoolean.FALSE));
		assertEquals(ThreeStateBoolean.PARTIAL, ThreeStateBoolean.PARTIAL.and(ThreeStateBoolean.TRUE));
		// Advancing moves TRUE to FALSE, but moves PARTIAL to TRUE rather than to FALSE.
		assertEquals(ThreeStateBoolean.FALSE, ThreeStateBoolean.TRUE.nextBooleanState());
		assertEquals(ThreeStateBoolean.TRUE, ThreeStateBoolean.PARTIAL.nextBooleanState());
	}

	@Test
	void responsesAreParsedIntoAreasListsAndRows()
	{
		// The two @SCHEDERROR lines are collected in order into one list. The @COLUMNS line gives
		// the keys for the tab-separated rows below it, and the trailing empty cell of "2\t" is
		// kept as "" in the row.
		Message m = new Message("@RESULT VALIDATEERRORS\n@ERROR \n@SCHEDERROR a\n@SCHEDERROR b\n@NAMELISTFORMAT LAST\tFIRST\n"
				+ "@COLUMNS id\tname\n1\tCT 1\n2\t\n", Map.of("X-Logout", "yes"));
		assertEquals("VALIDATEERRORS", m.getResultArea());
		assertEquals(List.of("a", "b"), m.getSchedulingErrors());
		assertEquals(List.of("LAST", "FIRST"), List.of(m.getNameListFormat()));
		assertEquals(List.of(Map.of("id", "1", "name", "CT 1"), Map.of("id", "2", "name", "")), m.getRows());
		// The header is stored as "X-Logout" but found as "x-logout", so the test expects lookup
		// to ignore case.
		assertEquals("yes", m.getHeader("x-logout"));
		// A Message built from no response gives "" for an area and an empty row list, but null
		// for a missing header.
		Message empty = new Message();
		assertEquals("", empty.getErrorArea());
		assertTrue(empty.getRows().isEmpty());
		assertNull(empty.getHeader("X-Logout"));
	}

	@Test
	void worklistIsSelectedByIndexAndHeard()
	{
		int[] heard = new int[1];
		// DBModel is a singleton, so this listener stays registered on the shared instance for the
		// rest of the run.
		DBModel.getInstance().addModelListener(new DBModelListener()
		{
			public void modelChanged()
			{
			}

			public void selectedListChanged()
			{
				heard[0]++;
			}
		});
		DBModel.setLists(new String[] { "A", "B" }, "1");
		// The same lists and index are set twice; index "1" picks "B", and the test expects only
		// one selectedListChanged call for the two identical calls.
		DBModel.setLists(new String[] { "A", "B" }, "1");
		assertEquals("B", DBModel.getSelectedList());
		assertEquals(1, heard[0]);
	}

	@Test
	void pendingOrdersAreFilteredByTheShownModalities()
	{
		Procedure ct = new Procedure(Map.of("id", "1"));
		Order order = new Order(Map.of("id", "9", "status", "UNSCHEDULED"), ct, null);
		ModalityInterface mr = new Modality(Map.of("id", "12", "procedures", "3,4"));
		ModalityInterface ctModality = new Modality(Map.of("id", "11", "procedures", "1,2"));
		// The grid shows only the MR modality, whose procedures "3,4" exclude the order's
		// procedure "1", so the filter rejects the order.
		ScheduleGridModel model = new ScheduleGridModel(Locale.ROOT, List.of(mr), 1, 1, 0, 24, 2);
		assertFalse(model.getFilter().isMatch(order));
		model.setModalitiesList(List.of(mr, ctModality));
		assertTrue(model.getFilter().isMatch(order));
		// With no modalities shown, the order matches again, so an empty list filters nothing out.
		model.setModalitiesList(List.of());
		assertTrue(model.getFilter().isMatch(order));
	}
}
