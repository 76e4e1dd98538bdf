<%@ include file="/WEB-INF/imsession.jspf" %><%
	// The main page; a new session starts on the user's start page.
	String startPage = TabToolbox.getDefaultPageURL(imSession.regID);
	if (session.isNew() && startPage != null && !startPage.equals("/index.jsp")) {
		response.sendRedirect(startPage);
		return;
	}
%><html><head><title><%= LocalizedMessage.getSimpleMessage("tabMain") %></title><% TabToolbox.writeIMpopup(out); %></head><body><%
	TabToolbox.writeHeader(imSession, "/index.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/index.jsp", null);
%></body></html>
