<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="mellevex.dcprocessing.StudyForwarder, mellevex.dotcom.DotcomConfig, mellevex.taskd.IMScriptContext" %><%
	// Forwards the study to this server's parent, which asks for it when it retrieves a study this
	// server owns; answers "OK" (an error gives the error page).
	StudyForwarder.forwardStudy(new IMScriptContext(), request.getParameter("study"), DotcomConfig.selfParent(), "fwd2parent", false, null);
%>OK
