<%@ include file="/WEB-INF/imsession.jspf" %><%@ page import="mellevex.jsputil.LayoutXmlToolbox, mellevex.layout.LayoutPart, mellevex.layout.validator.Validator, mellevex.util.Helper" %><%!
	// A row of a form: the label, then the form (posted to this page for the layout type) with
	// its fields and a button.
	static String formRow(String label, String type, String fields, String button) {
		return "<tr><td>" + LocalizedMessage.getSimpleMessage(label) + "</td><td><form method=\"post\" action=\"reportXML.jsp?cLayoutType=" + type + "\">" + fields
				+ "<input type=\"submit\" value=\"" + LocalizedMessage.getSimpleMessage(button) + "\"></form></td>";
	}

	// The choice of the layout file of the system, a group or a user (none: the built-in one).
	static String choiceRow(String label, String type, String selectorField, String combo, String settingType, String name) {
		return (combo == null ? "<tr><td>" + LocalizedMessage.getSimpleMessage(label) + "</td><td>" + LocalizedMessage.getSimpleMessage(LayoutXmlToolbox.BUILTINLABEL) + "</td>"
				: formRow(label, type, selectorField + "<input type=\"hidden\" name=\"op\" value=\"default\">" + combo, "BUTTON_SAVE"))
				+ "<td>" + LayoutXmlToolbox.getCopySettingTD(type, settingType, name) + "</td></tr>\n";
	}
%><%
	// The layouts of the layout type cLayoutType: the layout file that the system, a group (cGroup,
	// the user's own by default) and a user (cUser, the signed-in one by default) use, copied to
	// the other types of its group (cCopySetting); the upload of a layout file; the images of the
	// layouts; the validators, uploaded as Java sources and compiled, and the one the signed-in
	// user and the system use.
	if (LayoutXmlToolbox.checkAndDoOper(imSession)) return;
	LayoutXmlToolbox.handleCopySettings(imSession);
	String type = imSession.imRequest.getVal("cLayoutType", "report");
	String user = imSession.imRequest.getVal("cUser", imSession.regID);
	String group = imSession.imRequest.getVal("cGroup", imSession.getUserProp("UGRP"));
	String image = LayoutXmlToolbox.getImageComboBox(imSession, "");
%><html><head><title><%= LocalizedMessage.getSimpleMessage("REPORTXML_TITLE") %></title><% TabToolbox.writeIMpopup(out); %>
<script language="JavaScript">
function doUpload() { document.uploadForm.submit(); }
function doUploadImage() { var f = document.uploadImageForm; f.cImageName.value = f.New.value; f.submit(); }
function doUploadValidator() { var f = document.uploadValidatorForm; f.cValidatorName.value = f.New.value; f.submit(); }
</script></head><body><%
	TabToolbox.writeHeader(imSession, "/imadmin/reportXML.jsp");
	TabToolbox.makeTabs(imSession, imSession.tabbean, "/imadmin/reportXML.jsp", null);
%><h3><% for (String t : LayoutPart.LAYOUTTYPES) { %> <%= t.equals(type) ? t : "<a href=\"reportXML.jsp?cLayoutType=" + t + "\">" + t + "</a>" %><% } %></h3>
<table>
<%= choiceRow("REPORTXML_SYSTEM", type, "", LayoutXmlToolbox.getSystemXmlComboBox(imSession, type, "", false,
		LayoutXmlToolbox.getXmlName(type, LayoutXmlToolbox.SYSTEMSETTING, null)), LayoutXmlToolbox.SYSTEMSETTING, null)
	+ choiceRow("REPORTXML_GROUP", type, "<input name=\"cGroup\" value=\"" + Helper.htmlEncode(group) + "\">", LayoutXmlToolbox.getGroupXmlComboBox(imSession, type, "", false,
		LayoutXmlToolbox.getXmlName(type, LayoutXmlToolbox.GROUPSETTING, group)), LayoutXmlToolbox.GROUPSETTING, group)
	+ choiceRow("REPORTXML_USER", type, "<input name=\"cUser\" value=\"" + Helper.htmlEncode(user) + "\">", LayoutXmlToolbox.getUserXmlComboBox(imSession, type, "", false,
		LayoutXmlToolbox.getXmlName(type, LayoutXmlToolbox.USERSETTING, user)), LayoutXmlToolbox.USERSETTING, user) %>
<tr><td><%= LocalizedMessage.getSimpleMessage("REPORTXML_UPLOAD") %></td><%= LayoutXmlToolbox.getUploadFormTD(imSession, type, "") %></tr>
<%= image == null ? "" : formRow("REPORTXML_IMAGES", type, "<input type=\"hidden\" name=\"op\" value=\"delImage\">" + image, "BUTTON_DELETE") + "</tr>" %>
<tr><td><%= LocalizedMessage.getSimpleMessage("REPORTXML_UPLOAD_IMAGE") %></td><%= LayoutXmlToolbox.getUploadImageFormTD(imSession, type, "") %></tr>
<%= LayoutXmlToolbox.listFileNames(Validator.getValidatorDir(type), ".java").isEmpty() ? "" : formRow("REPORTXML_VALIDATORS", type,
		"<input type=\"hidden\" name=\"validatorOp\" value=\"delete\">" + LayoutXmlToolbox.getValidatorComboBox(imSession, type, ""), "BUTTON_DELETE") + "</tr>" %>
<tr><td><%= LocalizedMessage.getSimpleMessage("REPORTXML_UPLOAD_VALIDATOR") %></td><%= LayoutXmlToolbox.getUploadValidatorFormTD(imSession, type, "") %></tr>
<%= formRow("REPORTXML_USER_VALIDATOR", type, "<input type=\"hidden\" name=\"validatorOp\" value=\"default\"><input type=\"hidden\" name=\"cValUser\" value=\""
		+ Helper.htmlEncode(imSession.regID) + "\">" + LayoutXmlToolbox.getValidatorSelectorComboBox(imSession, type, "", true), "BUTTON_SAVE")
	+ "</tr>\n" + formRow("REPORTXML_SYSTEM_VALIDATOR", type, "<input type=\"hidden\" name=\"validatorOp\" value=\"default\"><input type=\"hidden\" name=\"cValUser\" value=\"@system\">"
		+ LayoutXmlToolbox.getValidatorSelectorComboBox(imSession, type, "", false), "BUTTON_SAVE") + "</tr>" %>
</table></body></html>
