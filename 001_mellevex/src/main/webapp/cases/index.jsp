<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="mellevex.tables.*, mellevex.imtables.*, mellevex.lists.ListSaveForm" %><%
	// The worklist: the studies of the list that the request names (else the user's default list),
	// each with its action control, the batch actions, and the lists of the user to choose from.
	TableDescriptor descriptor = new TableDescriptor("/cases/index.jsp");
	WorklistTableParams params = new WorklistTableParams(imSession.imRequest, imSession.getProfileUser());
	params.setDefaultFields(new String[] { "SYDT", "PANM", "PAID", "STAT", "NIMG" });
	descriptor.setTableProperties(new TableProperties());
	descriptor.setTableParams(params);
	descriptor.setFieldManager(new IMFieldManager(imSession));
	descriptor.setSortDepth(3);
	descriptor.addExtraColumn(Table.FIRST, new Column(
			new BatchHeader(new Action[] { new ComboAction(descriptor, ComboAction.TYPE_BATCH, imSession.regRights) }),
			new ActionCell("SYUI", new Action[] { new ComboAction(descriptor, "combo", imSession.regRights, 0, false) }), "SYUI"));
	descriptor.setTopCells(new TopCell[] { new ListsTopCell(0, descriptor, imSession.getProfileUser(), imSession.hasRight("A")) });
	WorklistResult result = new WorklistResult(imSession, descriptor);
	// the fields of the action control
	result.setRequiredFields(new String[] { "SYUI", "SSUI", "PANM", "NIMG", "CHGD", "SONR", "STAT" });
	descriptor.setResult(result);
	Table table = new Table(descriptor);
%><html><head><title><%= LocalizedMessage.getSimpleMessage("tabWorkList") %></title><%
	TabToolbox.writeIMpopup(out);
	table.printScript(params, imSession);
%></head><body><%
	TabToolbox.writeHeader(imSession, "/cases/index.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/cases/index.jsp", null);
	table.printTableTop(imSession);
	table.print(imSession);
	out.println(ListSaveForm.getListSaveForm(0, imSession, descriptor));
%></body></html>
