<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="java.util.*, java.util.regex.Matcher, java.util.regex.Pattern, mellevex.jsputil.ReportToolbox, mellevex.layout.LayoutPart, mellevex.layout.LayoutRoot, mellevex.layout.OperatingMode, mellevex.layout.cache.LayoutCache, mellevex.layout.datasource.ReportDataSource, mellevex.layout.datasource.pointer.FieldPointer, mellevex.layout.datasource.pointer.SourcePointer, mellevex.util.Helper, mellevex.util.JSHelper" %><%!
	// Adds the fields of the layout's elements that read the source (report or addendum) and are
	// shown in the edit form.
	static void addFields(LayoutPart lp, String source, Set<String> fields) {
		if (lp.getProperty("field") != null && !"viewonly".equals(lp.getType()) && lp.getSourcePointer() != null && source.equals(lp.getSourcePointer().m_stable)) fields.add(lp.getProperty("field"));
		for (LayoutPart child : lp.getChildren()) addFields(child, source, fields);
	}

	static ReportDataSource load(IMSession imSession, String study) throws Exception {
		ReportDataSource.DicomReportParts drp = ReportDataSource.parseDRP(null, study);
		return new ReportDataSource(imSession, drp.m_interpretations, drp.m_externals, study);
	}
%><%
	// A study's (cGr) report in the report layout (the one the user, the group or the system chose,
	// of the type report_print for print-friendly, or the file cFileName):
	// viewed, print-friendly (cPrintFriendly=true) or edited (cOp=Edit). The edit form posts the
	// report's fields back (cOp=Save): the main report's (source report) and the addendums'
	// (source addendum, posted as int<number>_<field>) that are still editable are saved.
	String study = imSession.imRequest.getVal("cGr");
	String op = imSession.imRequest.getVal("cOp", "");
	String type = "true".equals(imSession.imRequest.getVal("cPrintFriendly")) ? "report_print" : "report";
	String file = imSession.imRequest.getVal("cFileName");
	LayoutRoot root = LayoutRoot.parseFile(file == null ? LayoutCache.getUserLayoutXmlFileName(type, imSession) : LayoutCache.getXmlFileName(type, file), type);
	ReportDataSource ds = load(imSession, study);
	if ("Save".equals(op)) {
		Set<String> reportFields = new HashSet<String>(), addendumFields = new HashSet<String>();
		addFields(root, ReportDataSource.REPORT, reportFields);
		addFields(root, ReportDataSource.ADDENDUM, addendumFields);
		Map<Integer, Properties> parts = new TreeMap<Integer, Properties>();
		for (String name : imSession.imRequest.stringPropertyNames()) {
			Matcher m = Pattern.compile("int(\\d+)_(.+)").matcher(name);
			boolean addendum = m.matches() && addendumFields.contains(m.group(2));
			if (!addendum && !reportFields.contains(name)) continue;
			int num = addendum ? Integer.parseInt(m.group(1)) : 0;
			if (addendum) ds.setRepeatPointer(new SourcePointer(ReportDataSource.ADDENDUM), num - 1);
			if (ds.isEditable(new SourcePointer(addendum ? ReportDataSource.ADDENDUM : ReportDataSource.REPORT))) {
				if (!parts.containsKey(num)) parts.put(num, new Properties());
				parts.get(num).setProperty(addendum ? m.group(2) : name, imSession.imRequest.getVal(name));
			}
		}
		for (Map.Entry<Integer, Properties> part : parts.entrySet()) ReportToolbox.saveInterpretation(study, part.getKey(), part.getValue());
		ds = load(imSession, study);
	}
	OperatingMode mode = "true".equals(imSession.imRequest.getVal("cPrintFriendly")) ? LayoutPart.PRINTFRIENDLY
			: "Edit".equals(op) ? LayoutPart.EDITING : LayoutPart.VIEWING;
	// what the report buttons read
	imSession.sessionVariables.setProperty("urlName", "reportview.jsp");
	imSession.sessionVariables.setProperty("back", "/cases/index.jsp");
	imSession.sessionVariables.setProperty("study", study);
	imSession.sessionVariables.setProperty("bReportRight", String.valueOf(imSession.hasRight("R")));
	imSession.sessionVariables.setProperty("HasImages", String.valueOf(!"0".equals(ds.getValue(new FieldPointer(ReportDataSource.STUDY, "NIMG"), "0"))));
%><html><head><title><%= Helper.htmlEncode(ds.getValue(new FieldPointer(ReportDataSource.STUDY, "PANM"), "")) %></title><%
	TabToolbox.writeIMpopup(out);
	JSHelper.printJsInclude(out, "/cases/js/layout.js");
%></head><body><%
	if (!LayoutPart.PRINTFRIENDLY.equals(mode)) {
		TabToolbox.writeHeader(imSession, "/cases/index.jsp");
		TabToolbox.makeTabs(imSession, imSession.tabbean, "/cases/index.jsp", null);
	}
%><form name="editForm" method="post" action="reportview.jsp"><input type="hidden" name="cGr" value="<%= Helper.htmlEncode(study) %>"><input type="hidden" name="cOp" value="Save"><%= file == null ? "" : "<input type=\"hidden\" name=\"cFileName\" value=\"" + Helper.htmlEncode(file) + "\">" %>
<%= root.getHtml("", mode, ds) %><%
	if (LayoutPart.EDITING.equals(mode)) {
		%><input type="submit" value="<%= LocalizedMessage.getSimpleMessage("BUTTON_SAVE") %>"> <a href="reportview.jsp?cGr=<%= Helper.URLEncode(study) %>"><%= LocalizedMessage.getSimpleMessage("BUTTON_BACK") %></a><%
	}
%></form><% root.writeJSCommands(imSession); %></body></html>
