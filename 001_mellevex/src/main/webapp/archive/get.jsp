<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="java.util.Properties, mellevex.archive.ArchiveRetrieve, mellevex.dotcom.DotcomConfig, mellevex.util.Helper" %><%
	// Retrieves the studies of the cDevStudy parameters, "<device> <study>" each: the device that
	// owns the study, "@<server>" for the archive of a server, "<device>@<server>" for a
	// query/retrieve device of it, a server for a study that server holds. cForced=true: also the
	// studies staged here already; cTarget: by C-MOVE to that device instead of to this server.
	// A neighbour server that asks signs in with its ID: it is the requesting peer, and cUser the
	// user it asks for; it gets "OK", or the error with the status 500. A user gets a page.
	Properties studies = new Properties();
	String[] devStudies = request.getParameterValues("cDevStudy");
	for (String devStudy : devStudies == null ? new String[0] : devStudies) {
		int space = devStudy.indexOf(' ');
		studies.setProperty(devStudy.substring(space + 1), devStudy.substring(0, space));
	}
	Properties peer = null;
	if (!imSession.regID.equals(DotcomConfig.selfId()) && DotcomConfig.getConfig().getDevice(imSession.regID) != null) {
		peer = new Properties();
		peer.setProperty("ID", imSession.regID);
		imSession.regID = imSession.imRequest.getVal("cUser", imSession.regID);
	}
	String target = imSession.imRequest.getVal("cTarget", "");
	String error = new ArchiveRetrieve(imSession, null, peer, "true".equals(imSession.imRequest.getVal("cForced")),
			target.isEmpty() ? null : target).getStudies(studies);
	if (peer != null) {
		response.setStatus(error == null ? 200 : 500);
		out.print(error == null ? "OK" : error);
		return;
	}
%><html><head><title><%= LocalizedMessage.getSimpleMessage("tabArchive") %></title><% TabToolbox.writeIMpopup(out); %></head><body><%
	TabToolbox.writeHeader(imSession, "/archive/get.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/archive/get.jsp", null);
%><p><%= Helper.htmlEncode(error == null ? LocalizedMessage.getSimpleMessage("ARCHIVE_GET_STARTED") : error) %></p></body></html>
