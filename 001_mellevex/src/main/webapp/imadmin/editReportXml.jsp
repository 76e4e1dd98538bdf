<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="java.io.File, mellevex.exception.IMException, mellevex.layout.LayoutPart, mellevex.layout.LayoutRoot, mellevex.layout.cache.LayoutCache, mellevex.layout.datasource.DummyLayoutDataSource, mellevex.util.Helper, mellevex.util.JSHelper" %><%
	// The layout XML editor: the layout file cFileName (default "<type>.xml") of the layout type
	// cLayoutType in the XML editing mode; a new file starts as a copy of the shipped layout. The
	// operation cOp on the part cID (add: a part of the type cChildType after the part cPrevID;
	// fwd, bck, clone, remove; props: its properties cProp_<name>) changes the layout, which is
	// written back. The last check's error shows at the root part.
	String type = imSession.imRequest.getVal("cLayoutType", "report");
	String file = LayoutCache.getXmlFileName(type, imSession.imRequest.getVal("cFileName", type + ".xml"));
	LayoutRoot root = LayoutRoot.parseFile(new File(file).exists() ? file : LayoutCache.getXmlFileName(type, null), type);
	root.setXmlFileName(file);
	String op = imSession.imRequest.getVal("cOp");
	String error = null;
	if (op != null) {
		try {
			String id = imSession.imRequest.getVal("cID", "");
			LayoutPart part = root.getDescendant(id);
			if (part == null) throw new IMException("No part \"" + id + "\"");
			LayoutPart parent = part.getParent();
			if ("add".equals(op)) part.addChild(imSession.imRequest.getVal("cPrevID"), imSession.imRequest.getVal("cChildType"), null);
			else if ("props".equals(op)) part.setProperties(imSession.imRequest);
			else if ("clone".equals(op)) parent.getChildren().add(parent.getChildren().indexOf(part) + 1, part.clone(parent));
			else if ("fwd".equals(op)) parent.fwdChild(id);
			else if ("bck".equals(op)) parent.bckChild(id);
			else if ("remove".equals(op)) parent.removeChild(id);
			else throw new IMException("Unknown operation: " + op);
		} catch (IMException e) {
			error = e.getMessage();
		}
	}
	root.check();
	if (op != null && error == null) {
		new File(file).getParentFile().mkdirs();
		root.save();
	}
%><html><head><title><%= Helper.htmlEncode(root.getShortXmlFileName()) %></title><%
	TabToolbox.writeIMpopup(out);
	JSHelper.printJsInclude(out, "/cases/js/layout.js");
%></head><body><%
	TabToolbox.writeHeader(imSession, "/imadmin/editReportXml.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/imadmin/editReportXml.jsp", null);
%><h3><%= Helper.htmlEncode(root.getFullLayoutType() + ": " + root.getShortXmlFileName()) %></h3><%
	if (error != null) {
		%><p class="XmlError"><%= Helper.htmlEncode(error) %></p><%
	}
%><%= root.getHtml("", LayoutPart.XMLEDITING, new DummyLayoutDataSource(imSession)) %>
<script>window.scrollTo(<%= Integer.parseInt(imSession.imRequest.getVal("scrollx", "0")) %>, <%= Integer.parseInt(imSession.imRequest.getVal("scrolly", "0")) %>);</script>
</body></html>
