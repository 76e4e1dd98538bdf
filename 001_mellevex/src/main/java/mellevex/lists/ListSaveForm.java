package mellevex.lists;

import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.sql.SQLException;
import java.text.Format;
import java.util.Properties;

/**
 * The form below a table page that saves the table's settings as a list of the user's (the
 * request's cListSaveName, with the page's saved context cContext).
 */
public class ListSaveForm {

	/**
	 * Saves the table's settings as the list the request names, if any, as the file
	 * &lt;name&gt;.lsn of the user's filter folder of the list type (see TableParams).
	 *
	 * @return the form, after what became of the save
	 */
	public static String getListSaveForm(int listID, IMSession session, TableDescriptor descriptor) throws SQLException {
		String html = "";
		String name = session.imRequest.getVal("cListSaveName");
		if (name != null && !name.trim().isEmpty()) {
			name = new File(name.trim()).getName();
			TableParams params = descriptor.getTableParams();
			IMProperties list = new IMProperties();
			list.setProperty("Fields", String.join(",", params.getFields()));
			list.setProperty("Sort", params.getSort() == null ? "" : String.join(",", params.getSort()));
			list.setProperty("PageSize", String.valueOf(params.getPageSize()));
			Properties filters = params.getFilters();
			for (String field : filters.stringPropertyNames()) {
				list.setProperty("Filter_" + field, filters.getProperty(field));
			}
			File dir = new File(IMType.getFilterDirectoryName(listID, session.getProfileUser()));
			dir.mkdirs();
			list.recWrite(new File(dir, name + ".lsn").getPath());
			html = "<B>" + LocalizedMessage.getCompoundMessage("LIST_SAVE_FORM_SAVED", new Format[1], new Object[] { Helper.htmlEncode(name) }, false)
					+ "</B><BR>\n";
		}
		String context = session.imRequest.m_context, hidden = "";
		// the page's saved context, else the table's parameters
		Properties carried = new Properties();
		if (context == null) {
			carried.putAll(descriptor.getTableParams().getParams());
		} else {
			carried.setProperty("cContext", context);
		}
		for (String param : carried.stringPropertyNames()) {
			hidden += "<input type=\"hidden\" name=\"" + Helper.htmlEncode(param) + "\" value=\"" + Helper.htmlEncode(carried.getProperty(param)) + "\">";
		}
		return html + "<FORM method=\"get\" action=\"" + descriptor.getIndexPage() + "\">" + hidden
				+ LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_SAVE_AS") + " <input name=\"cListSaveName\" size=\"20\"><input type=\"submit\" value=\""
				+ LocalizedMessage.getSimpleMessage("BUTTON_SAVE") + "\"></FORM>\n";
	}
}
