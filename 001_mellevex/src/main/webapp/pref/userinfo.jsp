<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="java.util.TreeSet" %><%
	// The user's preferences: the start page.
	if (request.getParameter("cDefaultPage") != null) {
		TabToolbox.setDefaultPage(imSession.regID, request.getParameter("cDefaultPage"));
	}
	String defaultPage = TabToolbox.getDefaultPage(imSession.regID);
%><html><head><title><%= LocalizedMessage.getSimpleMessage("tabPreferences") %></title><% TabToolbox.writeIMpopup(out); %></head><body><%
	TabToolbox.writeHeader(imSession, "/pref/userinfo.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/pref/userinfo.jsp", null);
%><form method="post" action="/pref/userinfo.jsp"><%= LocalizedMessage.getSimpleMessage("PREFERENCES_DEFAULT_PAGE") %>
<select name="cDefaultPage"><% for (String title : new TreeSet<String>(TabToolbox.STARTPAGESMAP.keySet())) { %>
<option value="<%= title %>"<%= title.equals(defaultPage) ? " selected" : "" %>><%= TabToolbox.getDisplayed(title) %></option><% } %>
</select>
<input type="submit" value="<%= LocalizedMessage.getSimpleMessage("BUTTON_SAVE") %>"></form></body></html>
