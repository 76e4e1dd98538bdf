<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="mellevex.util.DcBool, mellevex.util.Helper, mellevex.util.SystemConfig" %><%!
	// A row of the settings: its label and its text field.
	static String row(String label, String name, Object value) {
		return "<tr><td>" + LocalizedMessage.getSimpleMessage(label) + "</td><td><input type=\"text\" name=\"" + name
				+ "\" value=\"" + Helper.htmlEncode(value == null ? null : value.toString()) + "\"></td></tr>\n";
	}
%><%
	// This system's DICOM listener settings ($CONF/dicomsrv.rec). Promiscuous mode stays off while
	// SystemConfig.isPromiscuousModeDisabled says so.
	SystemConfig sc = new SystemConfig();
	boolean promiscuousDisabled = SystemConfig.isPromiscuousModeDisabled();
	if ("POST".equals(request.getMethod())) {
		sc.setPortTCP(Integer.parseInt(request.getParameter("cPort")));
		sc.setPortTLS(Integer.parseInt(request.getParameter("cTlsPort")));
		sc.setMaxPDU(Integer.parseInt(request.getParameter("cPduSize")));
		sc.setMaxAssociations(Integer.parseInt(request.getParameter("cMaxAssociations")));
		sc.setAETitle(request.getParameter("cAETitle"));
		sc.setArchiveAETitle(request.getParameter("cArchiveAETitle"));
		if (!promiscuousDisabled) {
			sc.setPromiscuousMode(DcBool.valueOf(request.getParameter("cPromiscuousMode")));
		}
		sc.save();
	}
%><html><head><title><%= LocalizedMessage.getSimpleMessage("tabAdmin") %></title><% TabToolbox.writeIMpopup(out); %></head><body><%
	TabToolbox.writeHeader(imSession, "/imadmin/dicomsrv.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/imadmin/dicomsrv.jsp", null);
%><form method="post" action="/imadmin/dicomsrv.jsp"><table>
<%= row("DICOMSRV_PORT", "cPort", sc.getPortTCP()) + row("DICOMSRV_TLS_PORT", "cTlsPort", sc.getPortTLS())
		+ row("DICOMSRV_PDU_SIZE", "cPduSize", sc.getMaxPDU()) + row("DICOMSRV_MAX_ASSOCIATIONS", "cMaxAssociations", sc.getMaxAssociations())
		+ row("DICOMSRV_AE_TITLE", "cAETitle", sc.getAETitle()) + row("DICOMSRV_ARCHIVE_AE_TITLE", "cArchiveAETitle", sc.getArchiveAETitle()) %>
<tr><td><%= LocalizedMessage.getSimpleMessage("DICOMSRV_PROMISCUOUS_MODE") %></td><td><select name="cPromiscuousMode"<%= promiscuousDisabled ? " disabled" : "" %>><% for (DcBool b : DcBool.values()) { %>
<option value="<%= b %>"<%= b == sc.getPromiscuousMode() ? " selected" : "" %>><%= LocalizedMessage.getSimpleMessage(b == DcBool.TRUE ? "termYES" : "termNO") %></option><% } %>
</select><%= promiscuousDisabled ? " " + LocalizedMessage.getSimpleMessage("DICOMSRV_PROMISCUOUS_MODE_DISABLED") : "" %></td></tr>
</table><input type="submit" value="<%= LocalizedMessage.getSimpleMessage("BUTTON_SAVE") %>"></form></body></html>
