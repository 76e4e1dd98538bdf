<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="mellevex.taskd.TaskToolbox" %><%
	// The task daemon's jobs and their operations (TaskToolbox.createTablePage).
	TaskToolbox.createTablePage(imSession, "Job", "/imadmin/jobs.jsp", "Jobs", 1, "1JID");
%>
