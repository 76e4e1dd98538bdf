<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="java.io.File, java.nio.file.Files, java.nio.file.StandardCopyOption, java.util.Properties, mellevex.tables.*, mellevex.imtables.*, mellevex.lists.GenericUserList, mellevex.types.IMType" %><%
	// The saved lists of a list type (cListType): the user's and the user's group's, with their
	// actions; administrators choose the list type. The user's own list (cListOwner, cListName) is
	// deleted (cOp=Delete), renamed to cNewName (cOp=Rename) or written over the filter of the same
	// name of the user's group (cOp=Override, the file that ComboAction's right o looks for).
	int listType = Integer.parseInt(imSession.imRequest.getVal("cListType", "0"));
	boolean isAdmin = imSession.hasRight("A");
	String op = imSession.imRequest.getVal("cOp", ""), user = imSession.getProfileUser();
	String listName = new File(imSession.imRequest.getVal("cListName", ".")).getName();
	if (user.equals(imSession.imRequest.getVal("cListOwner")) && GenericUserList.isDeletable(listType, user, listName)) {
		File list = new File(IMType.getFilterDirectoryName(listType, user), listName + ".lsn");
		if ("Delete".equals(op)) {
			list.delete();
		} else if ("Rename".equals(op) && !imSession.imRequest.getVal("cNewName", "").trim().isEmpty()) {
			list.renameTo(new File(list.getParentFile(), new File(imSession.imRequest.getVal("cNewName").trim()).getName() + ".lsn"));
		} else if ("Override".equals(op)) {
			String userGroup = GenericUserList.getGroup(user);
			if (userGroup != null) {
				File group = new File(IMType.getFilterDirectoryName(0, "#" + userGroup), listName + ".rec");
				group.getParentFile().mkdirs();
				Files.copy(list.toPath(), group.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
	TableDescriptor descriptor = new TableDescriptor("/cases/lists.jsp", false, false, false, false);
	TableParams params = new TableParams();
	params.setFields(new String[] { "LUSR", "LLST", "NOTI", "FORW" });
	descriptor.setTableProperties(new TableProperties());
	descriptor.setTableParams(params);
	descriptor.setFieldManager(new IMFieldManager(imSession));
	Properties listPars = new Properties();
	listPars.setProperty("listType", String.valueOf(listType));
	descriptor.addExtraColumn(Table.FIRST, new Column(
			new BatchHeader(new Action[] { new ComboAction(descriptor, ComboAction.TYPE_LIST_BATCH, imSession.regRights) }),
			new ActionCell("LLST", new Action[] { new ComboAction(descriptor, ComboAction.TYPE_LIST, imSession.regRights, listPars) }), "LLST"));
	descriptor.setTopCells(new TopCell[] { new ListSelectorTopCell(descriptor, isAdmin),
			new ListsTopCell(listType, descriptor, imSession.getProfileUser(), isAdmin) });
	descriptor.setResult(new GenericUserList(descriptor, listType, imSession.getProfileUser()));
	Table table = new Table(descriptor);
%><html><head><title><%= LocalizedMessage.getSimpleMessage(GenericUserList.LIST_TYPE_GUI_NAMES[listType]) %></title><%
	TabToolbox.writeIMpopup(out);
	table.printScript(params, imSession);
%><script language="JavaScript">var listPage = "<%= GenericUserList.getPrimaryPage(listType) %>", listType = <%= listType %>;</script></head><body><%
	TabToolbox.writeHeader(imSession, "/cases/index.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/cases/index.jsp", null);
	table.printTableTop(imSession);
	table.print(imSession);
%></body></html>
