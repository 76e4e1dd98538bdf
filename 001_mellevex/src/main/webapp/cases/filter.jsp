<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="java.util.Properties, mellevex.filters.IMFilter, mellevex.imtables.IMFieldManager, mellevex.types.IMType, mellevex.util.Helper, mellevex.util.JSHelper" %><%
	// The filter popup of a table's column (cField; DataHeader's popUpFilterWin): the form of the
	// filter that the field's type gives (IMType.getFilter), a text for a type without one.
	// Submitted (cOp=Set), the form becomes the filter string, and the opener shows its table's
	// first page with it as cFilter_<field> (none for an empty filter).
	String field = imSession.imRequest.getVal("cField");
	IMFilter filter = IMType.getTypeForColid(field).getFilter(10);
	Properties fp = new Properties();
	fp.setProperty("UIName", new IMFieldManager(imSession).getHeaderName(field));
	if ("Set".equals(imSession.imRequest.getVal("cOp"))) {
		String value = filter == null ? imSession.imRequest.getVal("f" + field, "").trim() : filter.process(field, request.getParameterMap(), fp);
%><html><body><script language="JavaScript">
var url = new URL(opener.location.href), name = <%= JSHelper.toJSON("cFilter_" + field) %>, value = <%= JSHelper.toJSON(value) %>;
url.searchParams.delete("cPage");
if (value) url.searchParams.set(name, value); else url.searchParams.delete(name);
opener.location.href = url.href;
window.close();
</script></body></html><%
		return;
	}
%><html><head><title><%= LocalizedMessage.getSimpleMessage("DATAHEADER_FILTER_ON") + Helper.htmlEncode(fp.getProperty("UIName")) %></title><% JSHelper.printJsInclude(out, "/cases/js/LayoutScripts.js"); %></head><body>
<form method="post" action="filter.jsp"><input type="hidden" name="cField" value="<%= Helper.htmlEncode(field) %>"><input type="hidden" name="cOp" value="Set">
<table><%= filter == null ? "<tr><td>" + Helper.htmlEncode(fp.getProperty("UIName")) + " <input name=\"f" + Helper.htmlEncode(field) + "\" size=\"30\"></td></tr>"
		: filter.input(field, null, null, fp) %></table>
<input type="submit" value="<%= LocalizedMessage.getSimpleMessage("BUTTON_OK") %>"></form></body></html>
