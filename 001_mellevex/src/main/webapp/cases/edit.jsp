<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="java.util.Properties, mellevex.exception.IMException, mellevex.imtables.WorklistResult, mellevex.jsputil.EditToolbox, mellevex.layout.*, mellevex.layout.cache.LayoutCache, mellevex.layout.datasource.*, mellevex.util.Helper" %><%
	// The study form (cStudy, else the worklist batch's checked cGr): the fields of the study layout
	// over the study's worklist row and the edits of its PbR object; the user's right E and the
	// study's lock let it be edited, and saving (cOp=Save) writes the changed fields to the studies
	// table, whose row the form then shows.
	String study = imSession.imRequest.getVal("cStudy", imSession.imRequest.getVal("cGr"));
	EditToolbox.isStudyEditable(imSession, study, "", "");
	boolean saved = "Save".equals(imSession.imRequest.getVal("cOp")) && EditToolbox.saveStudy(imSession, study);
	WorklistResult row = StudyDataSource.staticGetWLR(imSession, study);
	if (!row.next()) {
		throw new IMException("No study " + study);
	}
	LayoutDataSource ds = new SingleStudyDataSource(imSession, false, false, false, false,
			saved ? null : StudyDataSource.staticGetDicomItem(null, study), row, new Properties());
	LayoutRoot layout = LayoutRoot.parseFile(LayoutCache.getXmlFileName("pacsStudy", null), "pacsStudy");
%><html><head><title><%= LocalizedMessage.getSimpleMessage("EDIT_STUDY") %></title><%
	TabToolbox.writeIMpopup(out);
%></head><body><%
	TabToolbox.writeHeader(imSession, "/cases/index.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/cases/index.jsp", null);
%><form name="editForm" method="post" action="edit.jsp">
<input type="hidden" name="cStudy" value="<%= Helper.htmlEncode(study) %>">
<input type="hidden" name="cIMLockID" value="<%= Helper.htmlEncode(mellevex.util.IMLock.getLockIDFromIS(imSession)) %>">
<input type="hidden" name="cOp" value="Save">
<%= saved ? "<p class=\"subtitle\">" + LocalizedMessage.getSimpleMessage("EDIT_SAVED") + "</p>" : "" %>
<%= layout.getHtml("", LayoutPart.EDITING, ds) %>
<input type="submit" value="<%= LocalizedMessage.getSimpleMessage("BUTTON_SAVE") %>">
</form></body></html>
