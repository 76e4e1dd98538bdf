<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="mellevex.taskd.TaskToolbox" %><%
	// The task daemon's tasks and their operations (TaskToolbox.createTablePage).
	TaskToolbox.createTablePage(imSession, "Task", "/imadmin/tasksnew.jsp", "Tasks", 3, "1TID");
%>
