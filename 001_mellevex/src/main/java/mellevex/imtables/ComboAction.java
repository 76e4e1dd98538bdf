/*
 * Renders, for one table row, an HTML SCRIPT snippet that calls a client-side JavaScript writer
 * function picked by the action's type code. getContent dispatches on m_type. The batch types emit
 * one call with only the rights string and need no row. Every other type reads fields from the
 * Result and passes them as JS string literals, URL-encoded values or a JSON map. The normal
 * work-list type also gathers lock, editability, change and redirect state per row. The name-based
 * constructors set the descriptor, retrieve action, maxStat and lock manager that this type uses,
 * while the type-based constructors set the extra parameters read by the order-group and list
 * types.
 */
package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.lists.GenericUserList;
import mellevex.tables.Action;
import mellevex.tables.Cell;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMLock;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockStatManager;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ComboAction extends Action
{
	/**
	 * Type codes that select the writer emitted by getContent; the name-based constructors always
	 * use TYPE_NORMAL, and the other constructors accept any of these.
	 */
	public final static int TYPE_NORMAL = 0;
	public final static int TYPE_BATCH = 1;
	public final static int TYPE_LIST = 2;
	public final static int TYPE_LIST_BATCH = 3;
	public final static int TYPE_FOLDER = 4;
	public final static int TYPE_QR = 5;
	public final static int TYPE_MEDIA = 6;
	public final static int TYPE_ORDERGROUP = 7;
	public final static int TYPE_TASK = 8;
	public final static int TYPE_TASK_BATCH = 9;

	private final int m_type;
	/**
	 * Rights string extended by addRights and inserted as it stands into the generated calls.
	 */
	private String m_rights;
	/**
	 * Highest numeric STAT for which a work-list row is marked deletable; for example, with 2, a
	 * STAT of 2 is deletable and 3 is not.
	 */
	private int m_maxStat;
	private TableDescriptor m_tableDescriptor;

	/**
	 * Set only by the type-based constructors; it supplies "cBack" for order groups and "listType"
	 * for lists.
	 */
	private Properties m_extraPars;

	/**
	 * Built once by the work-list constructor and reused for every row whose record source is not
	 * LOCAL.
	 */
	private Action m_retrieveAction = null;

    /**
     * When non-null, lock owners come from this manager instead of a proxy lookup and local lock
     * per row.
     */
    private LockStatManager m_lockStatMan;

    /**
     * Parsed only for TYPE_LIST and otherwise left at 0; it is handed to
     * GenericUserList.isDeletable.
     */
    private int listType;

	public ComboAction(TableDescriptor tableDescriptor,
                       String imName, String rights, int maxStat,
                       boolean isRefreshing, LockStatManager lockStatMan)
	{
		super(tableDescriptor.getTableProperties(), imName);

		m_type = TYPE_NORMAL;
		m_rights = rights;
        m_maxStat = maxStat;
		m_tableDescriptor = tableDescriptor;

		m_retrieveAction = new LinkAction(tableDescriptor, "SYUI",
										"/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$",
										"<script language=\"JavaScript\">getImage(\"get\", 16, 20, \" alt=\\\"Retrieve $$PANM$$\\\"\");</script>",
										"Retrieve $$PANM$$");

        // m_isRefreshing is inherited from Action.
        this.m_isRefreshing = isRefreshing;
        this.m_lockStatMan = lockStatMan;
	}
	public ComboAction(TableDescriptor tableDescriptor,
                       String imName, String rights, int maxStat,
                       boolean isRefreshing)
	{
		this(tableDescriptor, imName, rights, maxStat, isRefreshing, null);
	}

	/**
	 * Passes an empty Properties, so a TYPE_LIST action built here throws NumberFormatException,
	 * because listType is missing and parseInt receives null.
	 */
	public ComboAction(TableDescriptor tableDescriptor, int type, String rights)
	{
		this(tableDescriptor, type, rights, new Properties());
	}

	public ComboAction(TableDescriptor tableDescriptor,
                       int type, String rights, Properties extraPars)
	{
		// The action name is null here, while the normal type needs a cell id passed to
		// getContent.
		super(tableDescriptor.getTableProperties(), null);
		m_extraPars = extraPars;

		m_type = type;
		m_rights = rights;

		// For lists, extraPars must hold an integer string under "listType"; any other value
		// throws NumberFormatException.
		if (type == TYPE_LIST) listType = Integer.parseInt(extraPars.getProperty("listType"));
	}

	/**
	 * Backslashes are doubled first, so the backslashes added before double quotes are not doubled
	 * again; single quotes become backticks. Applied twice, a"b becomes a\"b and then a\\\"b.
	 */
	private String protect(String param)
	{
        param = Helper.replace(param, "\\", "\\\\");
        param = Helper.replace(param, "\"", "\\\"");
        param = Helper.replace(param, "'", "`");
		return param;
	}

	/**
	 * Escapes a value for use inside a double- or single-quoted JS string within an HTML SCRIPT
	 * element. <, > and & become hex escapes, so a value containing </SCRIPT> cannot end the
	 * element. Null returns null, which string concatenation then writes as null.
	 */
	private String jsLiteral(String value)
	{
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				case '&': sb.append("\\x26"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the new rights to the existing ones, so "rw" plus "G" gives "rwG"; when no rights
	 * exist yet, the argument is taken as it stands.
	 */
	public void addRights(String rights)
	{
		if (m_rights == null)
		{
			m_rights = rights;
		}
		else
		{
			m_rights += rights;
		}
	}

	public String getContent(IMSession imSession, Result r, String imName) throws IOException
	{
		// The three batch types return before the null check, so r may be null for them.
		if (m_type == TYPE_BATCH)
		{
			return "<SCRIPT language=\"JavaScript\">comboWriteBatch(\""+
								   m_rights+"\");"+
					"</SCRIPT>\n";
		}

		if (m_type == TYPE_LIST_BATCH)
		{
			return "<SCRIPT language=\"JavaScript\">comboWriteListBatch(\""+
								   m_rights+"\");"+
					"</SCRIPT>\n";
		}
        if (m_type == TYPE_TASK_BATCH)
		{
			return "<SCRIPT language=\"JavaScript\">comboWriteTaskBatch(\""+
								   m_rights+"\");"+
					"</SCRIPT>\n";
		}


										
		// Every non-batch type reads fields from the row, so a missing row fails here.
		if (r == null)
			throw new RuntimeException("ComboAction::null result in non-Batch printContentPage()");

		if (m_type == TYPE_LIST)
		{
			return getListContent( imSession, r);
		}
		else if (m_type == TYPE_FOLDER)
		{
			return getFolderContent(r);
		}
		else if (m_type == TYPE_TASK)
		{
			return getTaskContent(r);
		}
		else if (m_type == TYPE_QR)
		{
			return getQRContent(imSession, r);
		}
		else if (m_type == TYPE_MEDIA)
		{
			return getMediaContent(r);
		}
		else if (m_type == TYPE_ORDERGROUP)
		{
			return getOrderGroupContent(r);
		}
		else if (m_type == TYPE_NORMAL)
		{
			return getWorkListContent( imSession, r, imName );
		}
		// Reached for any type code outside the constants handled above.
		throw new RuntimeException("ComboAction:Unhandled type: " + m_type);
	}

	/**
	 * Builds the work-list row. It delegates non-local rows to the retrieve link. For local rows
	 * it derives counts, change state, lock owner, editability, deletability and redirect target,
	 * then passes them together with localized labels as one JSON map to comboWrite2Node.
	 */
	private String getWorkListContent( IMSession imSession, Result r, String imName)
	throws IOException
	{
		// A record source that is anything other than exactly "LOCAL", null included, produces the
		// retrieve link instead.
		if (!"LOCAL".equals(r.getRecordSource()))
			return m_retrieveAction.getContent(imSession, r);

		String strNimg = r.getValue("NIMG", "0");
        String strChgd = r.getValue("CHGD");
        String strNsrc = r.getValue("NSRC", "1");

        String strSonr = r.getValue("SONR", "");
        
        // decides whether the study is shown as changed
        String strState = Helper.htmlEncode(IMType.getTypeFor("STAT").displayFieldText(
							r.getValue("STAT"),
							"STAT", r, null));
        
        String changedPres = IMTypeCHGD.getChangedPresentation();
      
        boolean isChgd = false;
        // With "anyChange", a row counts as changed when its displayed state is not "Unviewed" and
        // CHGD differs from CHANGEDSTATES[0]. With "newOnly", CHGD must equal CHANGEDSTATES[2].
        // Any other setting leaves isChgd false.
        if ("anyChange".equals(changedPres)) { 
        	isChgd = (!"Unviewed".equals(strState)) & (!IMTypeCHGD.CHANGEDSTATES[0].equals(strChgd));
        } else if ("newOnly".equals(changedPres)){
        	isChgd = (!"Unviewed".equals(strState)) & (IMTypeCHGD.CHANGEDSTATES[2].equals(strChgd));        	
        }
		// Unparseable counts keep their defaults, so an NIMG of "abc" gives 0, and a bad NSRC
		// gives 1.
		int nimg = 0;
		try {
			nimg = Integer.parseInt(strNimg);
		} catch (Throwable t) {}
		int nsrc = 1;
		try {
			nsrc = Integer.parseInt(strNsrc);
		} catch (Throwable t) {}			

		// The displayed PANM is escaped twice by protect before it goes into the map.
		String dispnam = protect(protect(m_tableDescriptor.getFieldManager().displayText(r.getValue("PANM"), "PANM", r, null)));
        String syui = r.getValue("SYUI");
        String ssui = r.getValue("SSUI");
        // A row whose SYUI differs from its SSUI is flagged as a shortcut.
        boolean isShortcut = !(syui.equals(ssui));

        String cFolder= imSession.imRequest.getVal("cFolder");
        String stat = r.getValue("STAT", "--");

		// A missing STAT defaults to "--", which fails to parse and leaves n_stat at 0.
		int n_stat = 0;
		try {
			n_stat = Integer.parseInt(stat);
		} catch (Throwable t) {}
		
		// isStudyEditable signals a non-editable study by throwing IMGeneralException; a normal
		// return marks the row editable.
		boolean editable = false;
		try {
			EditToolbox.isStudyEditable(imSession, syui, /*json_submitID*/"", /*json_approverID*/"");
			editable = true;
		} catch (IMGeneralException imge) {}		

        //check if the study is locked
        boolean knownLock = true;
        String lockOwner = null;
        // Without a manager, the lock is treated as known only when getProxyID returns null, and a
        // lookup exception leaves it known. The local lock owner is then read and cleared if the
        // lock is not held. With a manager, knownLock stays true.
        if (m_lockStatMan == null) {
            try {
                knownLock = Dotcom.getProxyID(imSession, ssui, false) == null;
            } catch (IMException e) {
                Helper.DEBUG("ComboAction.getContent", Helper.throwable2String(e));
            } catch (SQLException e) {
                Helper.DEBUG("ComboAction.getContent", Helper.throwable2String(e));
            }
            if (knownLock) {
                IMLock studyLock = IMLock.createLocalStudyLock(syui, imSession);
                lockOwner = studyLock.getLockOwner();
                if (!studyLock.isLocked()) lockOwner = null;
            }
        } else {
            lockOwner = m_lockStatMan.getLockOwner(syui);
        }
        // A null owner compares unequal, so a row with no lock owner is never marked as locked by
        // the current user.
        boolean lockedByMe = imSession.regID.equals(lockOwner);

        // An empty folder parameter becomes null, so the JSON carries null rather than an empty
        // string.
        if ("".equals(cFolder)) cFolder = null;

        // 'hub server' handling
        String redirect = null;
        boolean needRedirect = false;
        String redirServerId = "";
        StringBuffer debugBuf = new StringBuffer();
        try {
            // A redirect is requested only when this device is DB-only, the study's data location
            // has no .info/order file and a closest redirect is found. Any failure is only logged
            // together with the progress buffer.
            DotcomDevice self = DotcomConfig.selfDevice();
            redirServerId = Helper.URLEncode(self.getId());
            needRedirect = self.isDbOnly() && !new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, syui) + "/.info/order").exists();
            debugBuf.append("needRedirect = " + needRedirect + "\n");
            if (needRedirect) redirect = RedirectToolbox.getClosestRedirectForStudy(imSession, syui);            
            if (redirect == null) needRedirect = false;            
        } catch (Throwable t) {
            Helper.DEBUG("ComboAction.getContent", debugBuf + ": " + Helper.throwable2String(t));
        }

        String sid = null;
        if (imSession._sid != null) sid = imSession._sid;

        //buttons
        if (n_stat >= 0) strSonr = "";
        boolean bDeletable = n_stat <= m_maxStat;

		//scriptlet
        StringBuffer script = new StringBuffer(256);

		script.append("<SCRIPT language=\"JavaScript\">");

        // The cell id is needed here for both the node and the row number derived by Cell.id2Row.
        if (imName == null)
            throw new RuntimeException("ComboAction called without cellID.");

        String key = IMKey.genStudyKey(syui, imSession._sid);

		// Each key below is read by comboWrite2Node on the client; the whole map is serialized by
		// JSHelper.toJSON.
		Map workListRow = new HashMap();
		workListRow.put("node", imName);
		workListRow.put("syui", syui);
		workListRow.put("key", key);
		workListRow.put("rights", m_rights);
		workListRow.put("dispnam", dispnam);
		workListRow.put("rowNum", Cell.id2Row(imName));
		workListRow.put("nimg", nimg);
        workListRow.put("nSrc", nsrc);
		workListRow.put("deletable", bDeletable);
		workListRow.put("editable", editable);

        workListRow.put("locker", lockOwner);
        workListRow.put("isLockKnown", knownLock);

        workListRow.put("needRedirect", needRedirect);
        workListRow.put("redirectHost", redirect);
        workListRow.put("serverName", imSession.httpx_host);
        workListRow.put("serverID", redirServerId);
        workListRow.put("sid", sid);
        workListRow.put("isChanged", isChgd);
        workListRow.put("ownlock", lockedByMe);
        workListRow.put("orderNum", strSonr);
        workListRow.put("isShortcut", isShortcut);
		workListRow.put("folder", cFolder);
        workListRow.put("ssui", ssui);

		// Labels are resolved on the server through LocalizedMessage and travel in the same map.
		workListRow.put("strNotLocked", LocalizedMessage.getSimpleMessage("STUDY_NOT_LOCKED"));
		workListRow.put("strLockedByYou", LocalizedMessage.getSimpleMessage("LOCKED_BY_YOU"));
		workListRow.put("strLockedBy", LocalizedMessage.getSimpleMessage("LOCKED_BY"));
		workListRow.put("strOpenGroup", LocalizedMessage.getSimpleMessage("ALT_TEXT_OPEN_GROUP"));
		workListRow.put("strQuickView", LocalizedMessage.getSimpleMessage("ALT_TEXT_QUICK_VIEW"));
		workListRow.put("strOpenPatientFolder", LocalizedMessage.getSimpleMessage("PATIENTFOLDER_OPEN"));
		workListRow.put("strEdit", LocalizedMessage.getSimpleMessage("GENERIC_EDIT"));
		workListRow.put("strOpen", LocalizedMessage.getSimpleMessage("BUTTON_OPEN"));
		workListRow.put("strCancel", LocalizedMessage.getSimpleMessage("ALT_TEXT_CANCEL"));
		workListRow.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		workListRow.put("strForwardExport", LocalizedMessage.getSimpleMessage("RIGHTS_FORWARD_EXPORT_RIGHT"));
		workListRow.put("strPriorStudiesFor", LocalizedMessage.getSimpleMessage("ALT_TEXT_PRIOR_STUDIES_FOR"));
		workListRow.put("strMakeCopyFromShortcut", LocalizedMessage.getSimpleMessage("ALT_TEXT_MAKE_COPY_FROM_SHORTCUT_TO"));
		workListRow.put("strStudyExistsMultipleHubServers", LocalizedMessage.getSimpleMessage("ALT_TEXT_STUDY_EXISTS_MULTIPLE_HUB_SERVERS"));
		workListRow.put("strEditOnOwnerDevice", LocalizedMessage.getSimpleMessage("ALT_TEXT_EDIT_ON_OWNER_DEVICE"));
		workListRow.put("strDetachShortcutOf", LocalizedMessage.getSimpleMessage("ALT_TEXT_DETACH_SHORTCUT_OF"));
		workListRow.put("isGetPbsServlet", IMSession.isGetPbsServlet());

		script.append("comboWrite2Node(" + JSHelper.toJSON(workListRow) + ");");

		script.append("</SCRIPT>\n");
		return script.toString();
	}

	/**
	 * Emits an order-group call. PSYU is sent only when ONUM parses to 2 or more; for example, "1"
	 * or an unparseable ONUM sends an empty string. cBack is inserted as it stands.
	 */
	private String getOrderGroupContent(Result r)
	{
		String psyu = r.getValue("PSYU");
		String cBack = m_extraPars.getProperty("cBack");
		String strOnum = r.getValue("ONUM", "0");
		int onum = 0;
		try {
			onum = Integer.parseInt(strOnum);
		} catch (Throwable t) {}
		if (onum<2) psyu = "";
		return "<SCRIPT language=\"JavaScript\">comboWriteOrderGrouping(\""+
								   jsLiteral(psyu)+"\", \""+
								   cBack+"\");"+
			"</SCRIPT>\n";
	}

	/**
	 * Emits a media call that includes whether a row with this STYIUID exists in the STUDYTBL
	 * table; any query error is logged and leaves that flag false.
	 */
	private String getMediaContent(Result r)
	{
		String syui = r.getValue("SYUI");
		String panm = r.getValue("PANM");

		String sql = "select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?";
		boolean studyOnLocal = false;
		try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(sql)) {
			pstmt.setString(1, syui);
			studyOnLocal = pstmt.executeQuery().first();
		} catch (Throwable t) {
			Helper.DEBUG("ComboAction.getContent", sql+": "+Helper.throwable2String(t));
		}

        return "<SCRIPT language=\"JavaScript\">comboWriteMedia(\""+
								   m_rights+"\", \""+
                                   jsLiteral(syui)+"\", \"" +
                                   jsLiteral(panm)+"\", " +
                                   String.valueOf(studyOnLocal)+");"+
			   "</SCRIPT>\n";
	}


	/**
	 * Like the media call, but it also passes the URL-encoded RSRC (null becomes empty), the
	 * staged-QR flag and whether the session rights contain "A".
	 */
	private String getQRContent(IMSession imSession, Result r) throws IOException
	{
		String syui = r.getValue("SYUI");
		String panm = r.getValue("PANM");
		String rsrc = r.getValue("RSRC");
		rsrc = Helper.URLEncode(rsrc==null?"":rsrc);

		String sql = "select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?";
		boolean studyOnLocal = false;
		try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(sql)) {
			pstmt.setString(1, syui);
			studyOnLocal = pstmt.executeQuery().first();
		} catch (Throwable t) {
			Helper.DEBUG("ComboAction.getContent", sql+": "+Helper.throwable2String(t));
		}

		boolean staged = PriorToolbox.isStagedQR( syui );
        boolean admRight = imSession.regRights.indexOf("A")>-1;

		return "<SCRIPT language=\"JavaScript\">comboWriteQR(\""+
							   m_rights+"\", \""+
							   rsrc+"\", \"" +
							   jsLiteral(syui)+"\", \"" +
							   jsLiteral(panm)+"\", " +
							   String.valueOf(studyOnLocal)+", " +
							   staged+
                               ", "+ admRight + 
				");</SCRIPT>\n";
	}

	/**
	 * Emits a task call with TSKF URL-encoded; a missing TSKF gives an empty value.
	 */
	private String getTaskContent(Result r)
	{
        String tskf = r.getValue("TSKF", "");
		tskf =  Helper.URLEncode(tskf);

		return "<SCRIPT language=\"JavaScript\">comboWriteTask(\""+
								   m_rights+"\", \""+
								   tskf+"\");" +
                                   "</SCRIPT>\n";
	}

	/**
	 * Emits a folder call with the URL-encoded LUSR owner and the second element of the decomposed
	 * FLDR value.
	 */
	private String getFolderContent(Result r)
	{
		String folderOwner = r.getValue("LUSR", "");
		folderOwner = Helper.URLEncode(folderOwner);

		String folderName = FolderToolbox.decomposeFolderName(r.getValue("FLDR", ""))[1];
		folderName = Helper.URLEncode(folderName);

		return "<SCRIPT language=\"JavaScript\">comboWriteFolder(\""+
								   m_rights+"\", \""+
								   folderOwner+"\", \""+
								   folderName+"\");</SCRIPT>\n";
	}

	/**
	 * Emits a list call. The rights are adjusted per row: group lists get write access only for
	 * members of the owning group, and non-group lists gain "o" when the owner's group has a
	 * filter with the same name.
	 */
	private String getListContent(IMSession imSession, Result r)
	{
		// This decoded owner form is the one used in the deletability check, the "#" group test
		// and both queries.
		String listOwner = Helper.URLDecode(Helper.URLDecode(Helper.URLEncode(r.getValue("LUSR", ""))));

		// The owner is URL-encoded twice, and the list name is encoded with encodeByRty; the
		// readable name goes through jsLiteral instead.
		String listOwner2encode = Helper.URLEncode(Helper.URLEncode(r.getValue("LUSR", "")));
		String listname2encode = Helper.encodeByRty(r.getValue("LLST", ""));

		String listname = r.getValue("LLST", "");
        
        //i18n
        Map delListRow = new HashMap();
        delListRow.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
        delListRow.put("strRename", LocalizedMessage.getSimpleMessage("OPER_RENAME"));
        delListRow.put("strOverride", LocalizedMessage.getSimpleMessage("OPER_OVERRIDE"));
        delListRow.put("strSemLocked", LocalizedMessage.getSimpleMessage("OPER_SEMLOCKED"));
        boolean bDeletable = GenericUserList.isDeletable(listType, listOwner, listname);

        String rights = m_rights;

        boolean isGroup = listOwner.startsWith("#");

        // For a group list without "G" in the rights, the rights are replaced by "w". With "G",
        // "w" is appended when the profile user's AGROUP matches the owner after its "#"; for
        // example, an owner of "#rad" with AGROUP "rad" qualifies. Query errors leave the rights
        // unchanged.
        if (isGroup) {
            if (m_rights.indexOf("G") == -1) rights = "w";
            else {
                String querry = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
                try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(querry)) {
                    pstmt.setString(1, imSession.getProfileUser());
                    ResultSet rst = pstmt.executeQuery();
                    if (rst.next() && listOwner.equals("#" + rst.getString("AGROUP"))) rights += "w";
                } catch (SQLException ex) {
                }
            }
        }

        // the owner's group has a filter with the same name
        if (!isGroup) {
            // Looks up the owner's AGROUP and appends "o" when
            // USERS_DATA/#<AGROUP>/filters/<listname>.rec exists; query errors are ignored.
            String querry = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
            try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(querry)) {
                pstmt.setString(1, listOwner);
                ResultSet rst = pstmt.executeQuery();
                if (rst.next() && new File(IMEnvBase.getEnv("USERS_DATA") + "/#" + rst.getString("AGROUP") + "/filters/" + listname + ".rec").exists()) rights += "o";
            } catch (SQLException ex) {
            }
        }

		// Argument order: rights, encoded owner, escaped name, encoded name, deletable flag, then
		// the label map.
		return "<SCRIPT language=\"JavaScript\">comboWriteList(\""+
								   rights+"\", \""+
								   listOwner2encode+"\", \""+
								   jsLiteral(listname)+"\", \""+
								   listname2encode+"\", " +
								   bDeletable + ", " + 
								   JSHelper.toJSON(delListRow) +
								   
								   " );</SCRIPT>\n";
	}
}
