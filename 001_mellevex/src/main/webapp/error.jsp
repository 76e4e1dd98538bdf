<%@ page isErrorPage="true" import="mellevex.exception.IMException" %><%@ include file="/WEB-INF/imsession.jspf" %><%
	// The page of an error: an IMException's own page (found in the causes), else one for the error's text.
	Throwable cause = exception;
	while (cause != null && !(cause instanceof IMException)) {
		cause = cause.getCause();
	}
	IMException e = cause instanceof IMException ? (IMException) cause : new IMException(String.valueOf(exception));
%><html><head><title><%= e.getHtmlTitle() %></title><% TabToolbox.writeIMpopup(out); %></head><body><%
	if (e.printHeader()) {
		TabToolbox.writeHeader(imSession, e.getCurrentTab());
		imSession.tabbean.makeTabs(imSession, e.getCurrentTab(), null);
	}
%><%= e.getHtmlMessage() %></body></html>
