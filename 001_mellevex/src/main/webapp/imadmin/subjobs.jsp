<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="mellevex.taskd.TaskToolbox" %><%
	// The task daemon's sub-jobs and their operations (TaskToolbox.createTablePage).
	TaskToolbox.createTablePage(imSession, "Subjob", "/imadmin/subjobs.jsp", "Sub-jobs", 2, "1SID");
%>
