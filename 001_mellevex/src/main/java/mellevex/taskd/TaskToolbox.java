package mellevex.taskd;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ComboAction;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.ListsTopCell;
import mellevex.imtables.SeeSummaryTopCell;
import mellevex.imtables.TasksResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.StyleToolbox;
import mellevex.jsputil.TabToolbox;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.lists.ListSaveForm;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.BatchHeader;
import mellevex.tables.CheckboxAction;
import mellevex.tables.Column;
import mellevex.tables.FieldsTopCell;
import mellevex.tables.FiltersTopCell;
import mellevex.tables.LinkAction;
import mellevex.tables.MultiAction;
import mellevex.tables.PageTopCell;
import mellevex.tables.SeparatorTopCell;
import mellevex.tables.SimpleTopCell;
import mellevex.tables.SortsTopCell;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Has only static methods and no fields, so each call reads what it needs from its arguments, the
 * session, the environment or the database.
 */
public class TaskToolbox {
    
    /**
     * Takes an array of ids in the form <JobID>/<SubjobID>/<TaskID>
     * Returns a collection of TaskIdentifiers
     */
    public static List<TaskIdentifier> decomposeIDs(String[] taskIDs) {
        // Raw list whose elements are all TaskIdentifier. Input entries that are null, or that do
        // not split into exactly three parts, are skipped, so the result can be shorter than the
        // input. For example {"7/null/12", "7/3", null} gives one identifier with job "7", sub-job
        // null and task "12".
        List newList = new ArrayList();
        String taskID = null;
        // A null array throws NullPointerException here; null elements inside the array are only
        // skipped.
        for (int i = 0; i < taskIDs.length; i++) {
            taskID = taskIDs[i];
            if (taskID != null) {
                // String.split drops trailing empty strings, so "7/3/" gives two parts and is
                // skipped. "7//12" gives three parts, with an empty, not null, middle id.
                String ids[] = taskID.split("/");
                if ( ids != null && ids.length == 3 ) {
                    // The literal text "null" in any of the three positions becomes a real null,
                    // so later code can test the ids against null.
                    if ( "null".equals(ids[0]) ) {
                        ids[0] = null;
                    }
                    if ( "null".equals(ids[1]) ) {
                        ids[1] = null;
                    }
                    if ( "null".equals(ids[2]) ) {
                        ids[2] = null;
                    }
                    
                    // The list only grows here, so duplicate input strings give duplicate
                    // identifiers.
                    newList.add(new TaskIdentifier(ids[0], ids[1], ids[2]));
                }
            }
        }//for
        return newList;
    }//decomposeIDs
    
    
    /**
     * This method returns a html select that is placed on the top of table page
     * User can change it and automatically the appropriate page is reloaded
     */
    public static String getTableSelect(IMSession session, String selectedTable)
        throws IOException {
        // Builds the markup for the table-type select that sits above the table.
        StringBuffer selectPart = new StringBuffer();
        selectPart.append("<nobr><font size=\"4\">" + LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_TABLE") + ": <select name=\"selTable\"") ;
        
        // The script maps the option index to a page: 0 goes to jobs.jsp, 1 to subjobs.jsp and any
        // other index to tasksnew.jsp. The option order below must stay in step with these
        // indexes.
        selectPart.append("onchange='if( selectedIndex == 0 ) document.location.href=\"/imadmin/jobs.jsp\";else " +
                          "if( selectedIndex == 1 ) document.location.href=\"/imadmin/subjobs.jsp\";else document.location.href=\"/imadmin/tasksnew.jsp\";'>");
        // Only an exact match of "Jobs", "Sub-jobs" or "Tasks" marks an option as selected. Any
        // other value selects none of them, and the browser then shows the first option.
        selectPart.append("<option value=\"0\"" + ("Jobs".equals(selectedTable) ? " selected " : "") + ">Jobs");
        selectPart.append("<option value=\"1\"" + ("Sub-jobs".equals(selectedTable) ? " selected " : "") + ">Sub-jobs");
        selectPart.append("<option value=\"2\"" + ("Tasks".equals(selectedTable) ? " selected " : "") + ">Tasks");
        selectPart.append("</select></font></nobr>");
        return selectPart.toString();
    }//getTableSelect
    
    
    /**
     * This method connects to the Taskd VM via RMI and changes relative priority 
     * @param relPriority
     * @param jobID
     */
    public static void changeRelPriority(String relPriority, String jobID) {
        // Job-level change: the sub-job and task ids are passed as null.
        changeRelPriority(relPriority, jobID, null, null);
    }//changeRelPriority
    
    
    /**
     * This method connects to the Taskd VM via RMI and changes relative priority 
     * @param relPriority
     * @param jobID
     * @param subjobid
     * @param taskid
     */
    public static void changeRelPriority(String relPriority, String jobID, String subjobid, String taskid) {
        Remote remote      = null;
        Registry registry  = null;
        TaskInfo taskInfo  = null;
        
        try {
            // Looks up the registry on the local host. If RMIREGISTRY_PORT is missing or not an
            // integer, parseInt throws NumberFormatException and the outer catch logs it.
            registry = LocateRegistry.getRegistry("127.0.0.1",
                            Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            // LocateRegistry.getRegistry only builds a stub. A registry that is not running shows
            // up as an exception from lookup, not as null here.
            if(registry != null) { 
                try { 
                    remote   = registry.lookup("EradTaskInfo"); 
                    // The cast throws ClassCastException if another kind of object is bound under
                    // this name. Rethrowing it sends it to the outer Throwable catch, which logs
                    // it like any other failure.
                    taskInfo = (TaskInfo) remote; 
                    // relPriority is parsed to an int, so null or non-numeric text throws
                    // NumberFormatException before any remote call is made.
                    taskInfo.changeRelPriority(jobID, Integer.parseInt(relPriority), subjobid, taskid);
                } catch(ClassCastException cce) {
                    // propagate the unexpected exception to the main catch block
                    throw cce;
                }
            }//if
        } catch(Throwable e) {
            // Every failure, whether a parse error, a lookup failure or a remote exception, is
            // only logged; the caller gets no sign that the change did not happen.
            Helper.ERRORLOG("TaskToolBox.changeRelPriority","Exception: " + e.toString());
        }
    }//changeRelPriority
    

    /**
     * This method sends relative priority change notices to neighbours except 'neighbInfo' if it's not null.
     * @param relPriority
     * @param jobID
     * @param neighbInfo
     * @throws IMException
     */
    public static void propagateRelPriorityChange(String relPriority, String jobID, String neighbInfo) throws IMException {
        // Reads this node's own Dotcom device to get the list of neighbours to notify.
        DotcomDevice selfInfo = DotcomConfig.selfDevice();
        Helper.DEBUG("propagateRelPriorityChange called, job id:" + jobID + " rel. priority:" + relPriority);
        List neighbours = selfInfo.getNeighbors();
        if(neighbInfo != null) {
            // List.remove(Object) drops the first element equal to neighbInfo, so that neighbour
            // is not notified. If it is not in the list, nothing changes.
            neighbours.remove(neighbInfo);
        }
        // send it to dotcom neighbors:
        StringBuffer sb = new StringBuffer();
        // Only the job id is URL-encoded; relPriority is appended as given.
        sb.append("/dotcom/changeTaskpriority.jsp?cJobId=");
        sb.append(Helper.URLEncode(jobID));
        sb.append("&cRelPriority=").append(relPriority);
        
        String page = sb.toString();

        // Each neighbour is tried on its own. A failing peer is logged and the loop goes on, so
        // one unreachable peer does not stop the rest. Elements are cast to String, so the list
        // must hold only strings.
        for(Iterator it = neighbours.iterator(); it.hasNext();) {
            String next = (String)it.next();
            try { 
                Dotcom.getHttpPage(next, page, null, null, null);
            } catch(Exception e) {
                Helper.ERRORLOG("propagateRelPriorityChange","Relative priority could not be set on peer " + next);
            }
        }//for
    }//propagateRelPriorityChange
    
    
    /**
     * This method creates a complete jobs/subjobs/tasks table page.
     * It contains the table where you can view/suspend/schedule/delete/change rel priority of an entry
     * @param jspURL
     * @throws IMException
     */
    public static void createTablePage(IMSession session, String resultType, String jspURL, String selectedTable, int listID, String target) throws IMException {
        // Field ids shown by the View operation, in display order. They are laid out two pairs to
        // a row, so an odd count would leave one blank pair at the end.
        String resultColumns[] = {
            "1JID",
            "1JNA",
            "1QUE",
            "1RPR",
            "1BPR",
            "1PRI",
            "1SNO",
            "1TNO",
            "1TYP",
            "1SCN",
            "1RES",
            "1DAT",
            "1USE",
            "1PPE",
            "1PST",
            "PANM",
            "PAID",
            "ACCN",
            "SYDT",
            "DSCR"
        };
        
        try {
            // Page passed to TabToolbox.makeTabs below when the tab bar is drawn.
            String jobsJSP  = "imadmin/jobs.jsp";

            IMRequest imRequest = session.imRequest;
            // op is read through getButtonParam, while the ids, the priority and the back URL come
            // straight from request parameters.
            String op          = session.getButtonParam("cOp"),
                   cJobId      = session.request.getParameter("c1JID"),
                   cSubjobId   = session.request.getParameter("c1SID");
            // The literal "null" becomes a real null. This lets the job-only test in the Save
            // branch, where both ids must be null, work when the ids come back from hidden form
            // fields.
            if("null".equals(cSubjobId)) cSubjobId = null;
            String cTaskId     = session.request.getParameter("c1TID");
            if("null".equals(cTaskId))   cTaskId   = null;
                   
            String cRelPrio    = session.request.getParameter("c1RPR"),
                   cBackURL    = session.request.getParameter("cBack");                         // saves the context of caller page (for cancellation, etc.)
            try {
                // the caller page is a page of this server: else this page
                if(cBackURL != null && (!cBackURL.startsWith("/") || new URI(cBackURL).getRawAuthority() != null)) cBackURL = jspURL;
            } catch(URISyntaxException e) {
                cBackURL = jspURL;
            }
            String cContext    = imRequest.m_context;                                           // context of current page
            // "cGr" is the parameter name given to the CheckboxAction below; the batch branches
            // pass these values to decomposeIDs.
            String[] cSelected = session.request.getParameterValues("cGr");
            // Missing cSeeSummary defaults to "", so the summary block at the end is written only
            // when the value is exactly "true".
            boolean seeTaskSummary = "true".equals(session.imRequest.digUpVal("cSeeSummary", "")); // is "See summary" clicked?

            //don't cache the content of the page
            session.setNonCacheable();
            
            //if this is a new call of the page, then setup session-related context
            if( op == null ) {
                // no context yet: create a backed-up context and reload the page with it
                if( cContext == null || cContext.length() == 0 ) {
                    // Backs up the context and makes the browser reload the page with cContext, so
                    // the next request takes the restore branch. Nothing else is written on this
                    // pass.
                    String pageContext = imRequest.backupContext();
                    session.out.println("<script language=\"JavaScript\">");
                    session.out.println("document.location=\""+ jspURL + "?cContext=" + pageContext + "\"");
                    session.out.println("</script>");
                    return;
                } else {
                    //restore the context
                    imRequest.passAsFile( cContext );
                }
            }//if
            

            // "Subjob" and "Task" choose their own layouts; any other resultType, including "Job",
            // uses the job layout.
            String cType = "job";
            if   ("Subjob".equals(resultType)) cType = "subjob";
            else if("Task".equals(resultType)) cType = "task";
            DBLayoutDataSource jobDS = DBLayoutFactory.getDefaultDBLDS(session, cType);
            IMBaseFieldManager fieldManager = DBLayoutFactory.getDefaultFieldManager(session, cType);

            TableDescriptor descriptor = new TableDescriptor(jspURL, true, true, true, true);

            // initialize TableProperties
            TableProperties properties = new TableProperties();

            // Takes care about session-related setting related to the default table view
            WorklistTableParams tableParams = new WorklistTableParams(session,session.getProfileUser(), 
                    session.hasRight("A"), session.isRegisteredViewer() );
            // Defaults are applied before the View branch overrides fields and filters, so View's
            // settings win over them.
            tableParams.setDefaults(jspURL, session); 

            // fill-up the properties for the table TableDescriptor
            descriptor.setFieldManager( fieldManager );
            descriptor.setTableParams( tableParams );
            descriptor.setTableProperties( properties );
            descriptor.setSortDepth(3);
            
            List actions = new ArrayList();
            // The $$...$$ tokens are written into the link templates as they are. For "Job" only
            // c1JID is added, for "Task" c1SID and c1TID are added, and any other type other than
            // "Job" gets c1SID only.
            String addParam =  "&c1JID=$$1JID$$";
            if(!"Job".equals(resultType)) {   //Subjob/Task
                addParam = addParam + "&c1SID=$$1SID$$";
            }
            
            if("Task".equals(resultType)) {   //Task
                addParam = addParam + "&c1TID=$$1TID$$";
            }
            
            // The checkbox is added first, so it comes before the link actions inside the
            // MultiAction.
            actions.add(new CheckboxAction(properties, "1JID;1SID;1TID", "cGr", null));
            // The View link exists only for jobs, which matches the View branch filtering by job
            // id alone.
            if("Job".equals(resultType)) {   //Job
                actions.add(new LinkAction(descriptor, target, "javascript:redirPage_b(\"" + jspURL + "?cOp=View" + addParam + "\")","<script language=\"JavaScript\">getImage('qview', 18, 20, ' alt=\"View\" title=\"View\"');</script>", "View"));
            }
            // The current 1RPR value is carried in c1RPR so the ChangePri form can show it
            // prefilled.
            actions.add(new LinkAction(descriptor, target, "javascript:redirPage_b(\"" + jspURL + "?c1RPR=$$1RPR$$" + addParam + "&cOp=ChangePri\")","<script language=\"JavaScript\">getImage('edit', 18, 20, ' alt=\"Change Relative Priority\" title=\"Change Relative Priority\"');</script>","Change Relative Priority"));
            // Suspend, Schedule and Delete links each send their cOp value, which picks the
            // matching branch on the next request.
            actions.add(new LinkAction(descriptor, target, "javascript:redirPage_b(\"" + jspURL + "?cOp=Suspend" + addParam + "\")", "suspend", "18", "20", "Suspend", "Suspend") {
            });
            actions.add(new LinkAction(descriptor, target, "javascript:redirPage_b(\"" + jspURL + "?cOp=Schedule" + addParam + "\")", "addtoqueue", "18", "20", "Schedule Now", "Schedule Now") {
            });
            actions.add(new LinkAction(descriptor, target, "javascript:redirPage_b(\"" + jspURL + "?cOp=Delete" + addParam + "\")", "delete", "18", "20", "Delete", "Delete") {
            });

            // The batch combo goes with the Batch_ script written below, which sets cOp to a
            // "Batch..." value and so leads into the op.startsWith("Batch") branch.
            Action[] batchActions = {
                    new ComboAction(descriptor, ComboAction.TYPE_TASK_BATCH, "DSER")
                };
            BatchHeader batchHeader = new BatchHeader(batchActions); 
            // Adds the "_FIRST" extra column, with the batch header on top and the per-row actions
            // in each cell.
            descriptor.addExtraColumn(
                    "_FIRST", new Column(batchHeader,
                                         new ActionCell(target,new Action[] {
                                                 new MultiAction(properties, (Action[])actions.toArray(new Action[0]))
                                             }
                                         ), target)
            );
            
            // Setup the proper the form for the descriptor
            descriptor.formParams += " method=post>\n<input type=hidden name=\"cOp\" value=\"unset\">\n<input type=hidden name=\"cBack\" value=\"" + TableParams.getBackParamsForForms(session) + "\"";
            
            // The first top cell carries the select from getTableSelect; the rest are list, field,
            // filter, sort, summary and paging controls split by separators.
            List topCells = new ArrayList();
            topCells.add( new SimpleTopCell(properties, getTableSelect(session,   selectedTable)) );
            topCells.add( new SeparatorTopCell(properties, 4) );
            topCells.add( new ListsTopCell(listID, descriptor, session.getProfileUser(), true) );
            topCells.add( new FieldsTopCell(descriptor, null, true) );
            topCells.add( new FiltersTopCell(descriptor, null, false, new String[0], true) );
            topCells.add( new SortsTopCell(descriptor, null, false, true) );
            topCells.add( new SeparatorTopCell(properties, 4));
            topCells.add( new SeeSummaryTopCell(descriptor) );
            topCells.add( new PageTopCell(properties, tableParams) );
            descriptor.setTopCells(topCells);
            
            
            // Passed to TasksResult; it is set only for View, where it equals the job being
            // viewed.
            String currentJId = null;
            
            // View shows the full resultColumns set and filters rows to those whose 1JID equals
            // cJobId.
            if( "View".equals( op ) ) {
                tableParams.setFieldsDirectly(resultColumns);
                Properties selProps = new Properties();
                selProps.setProperty("1JID", cJobId);
                tableParams.setFilters(selProps);
                currentJId = cJobId;
            }//if

            // Built before the op branches, so View reads its row from this result and the table
            // view prints from it.
            TasksResult tasksResult = new TasksResult(descriptor, jobDS, resultType, currentJId);      

            // Asks the result to load 1PST even when it is not among the chosen fields.
            tasksResult.setRequiredFields( new String[] {
                     "1PST"
            } );
            descriptor.setResult(tasksResult);
            // all data acquired now
            // now render it all on screen
            Table tab = new Table( descriptor );

            // ************* title *******************************************
            session.out.println("<HTML><HEAD><TITLE>" + session.http_server + " - " + LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_HTMLPAGE_TITLE") + "</TITLE> ");

            // Writes page context
            // -------
            session.out.println("<SCRIPT Language=\"JavaScript\">");
            // The context goes inside a double-quoted script string, so it is JS-escaped rather
            // than HTML-escaped.
            session.out.println("var pageContext=\"" + jsEscape(cContext) + "\"");
            session.out.println("</script>");

            // Includes the popup script
            TabToolbox.writeIMpopup(session.out);

            tab.printScript(tableParams, session);
                
            // layout scripts
            JSHelper.printJsInclude(session.out, "/cases/js/LayoutScripts.js");
            
            // JS function submits the form with given operation
            // --------------------
            session.out.println("\n<SCRIPT language=\"JavaScript\">");
            // The emitted doSubmit assigns cOp until it reads back the requested mode, then
            // submits the form.
            session.out.println("function doSubmit(frm, mod) {");
            session.out.println("while (frm.cOp.value != mod) {");
            session.out.println("frm.cOp.value=mod;\t}");
            session.out.println("frm.submit();\t}");

            // JS function submits the batch form with given operation
            // --------------------
            session.out.println("function Batch_( op ) {");
            // Batch_ writes the chosen op into the Batch form's cOp field and submits that form.
            session.out.println("  self.document.Batch.cOp.value = op;");
            session.out.println("  self.document.Batch.submit();\t    }"); 

            session.out.println("</script></HEAD>");

            session.out.println("<BODY bgcolor=\"#ffffff\" text=\"#000000\" link=\"#0000cc\" vlink=\"#0000cc\">");

            // writes the tab part of the page
            try {
                // Errors while drawing the tabs are only logged, so the rest of the page is still
                // written.
                TabToolbox.makeTabs(session, 
                             session.tabbean,
                             jobsJSP,
                             "White"
                         );
            } catch(Exception e) {
                Helper.DEBUG("EXCEPTION: " + Helper.throwable2String(e));
            }
            
            //if it's "View", then just make a table with all fields, two per row
            if("View".equals(op)) {
                // A missing style part is skipped and the view is written without it.
                String stylePart = StyleToolbox.getStylePart(session, "LayoutStylesView");
                if(stylePart != null) {
                    session.out.println(stylePart);
                }
                // Moves to the first row that the 1JID filter set above lets through.
                tasksResult.next();
                session.out.println("<table border=\"0\" cellpadding=\"10\" " +
                        "cellspacing=\"0\" width=\"100%\"><tbody><tr><td class=BgShadow><font color=\"black\" size=\"4\">&nbsp;&nbsp;" +
                        "View Job&nbsp;" + htmlEscape(cJobId) + "</font><br></td></tr></table>");
    
                session.out.println("<table  class=\"TableStyle\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><colgroup><col width=\"20%\"><col width=\"30%\"><col width=\"20%\"><col width=\"30%\"><tbody><tr>");
                // Rounds the cell count up to an even number so each row holds two label/value
                // pairs. With the 20 fields iMax stays 20 and gives 10 rows; 21 fields would give
                // 22, with a blank pair last.
                int iMax = resultColumns.length;
                if(iMax%2 == 1) iMax++;
                for(int i = 0; i < iMax; i++) {
                    session.out.println( "<td>" );
                    session.out.println( "<table cellpadding=3 cellspacing=0 width=\"100%\" height=\"100%\"><tr><td class=\"LayoutTitle\">" );
                    if(i < resultColumns.length) {
                        // Labels come from the field manager of the layout chosen by resultType.
                        session.out.println(fieldManager.getHeaderName(resultColumns[i]));
                    } else {
                        session.out.println("&nbsp;");
                    }
                    session.out.println( "</td></tr></table>" );
                    session.out.println("</td><td>");
                    String value = "&nbsp;";
                    session.out.println( "<table cellpadding=3 cellspacing=0 width=\"100%\" height=\"100%\"><tr><td class=\"LayoutInput\">" );
                    if(i < resultColumns.length) {
                        // getValue falls back to "&nbsp;". The column's type then formats the
                        // value for display, and an empty result is shown as a non-breaking space.
                        value = tasksResult.getValue(resultColumns[i], "&nbsp;");
                        value = IMType.getTypeForColid(resultColumns[i]).displayText(value);
                        if("".equals(value)) {
                            value = "&nbsp;";
                        }
                    }
                    session.out.println(value);
                    session.out.println( "</td></tr></table>" );
                    session.out.println("</td>");
                    // A row is closed after each odd index except the last. With iMax 20, indexes
                    // 1, 3, ..., 17 break rows, and index 19 leaves the final </tr> to the line
                    // after the loop.
                    if(i%2 == 1 && i < iMax -1) {
                        session.out.println( "</tr><tr>" );
                    }
                }//for
                session.out.println("</tr></table><br>");
                session.out.println("<CENTER><a href=\"" + htmlEscape(cBackURL) + "\">" + JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false) + "</a>");
                session.out.println("</body></html>");
                // View ends the page here, so none of the operation branches or the table below
                // run.
                return;
            }
            
            // The form posts back to jspURL, and its Save button sends cOp=Save, so the ids in the
            // hidden fields reach the Save branch.
            if("ChangePri".equals(op)) {
                session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + jspURL + "\">");
                session.out.println("<CENTER><H2>&nbsp;You are about to change relative priority of a " + resultType + "</H2><br>");
                session.out.println("Use negative relative priority to raise the priority of the " + resultType + "<br>");
                // maxlength 5 allows values such as "-9999"; a negative value raises priority, as
                // the text above tells the user.
                session.out.println("Relative Priority: <input type=text name=\"c1RPR\" value=\"" + htmlEscape(cRelPrio) + "\" maxlength=5 onkeydown=\"return checkForSignedNumber(event)\">");
                session.out.println("<input type=hidden name=\"c1JID\" value=\"" + htmlEscape(cJobId)    + "\">");
                // htmlEscape(null) writes the text "null", which the "null" checks near the top of
                // this method turn back into null on submit.
                session.out.println("<input type=hidden name=\"c1SID\" value=\"" + htmlEscape(cSubjobId) + "\">");
                session.out.println("<input type=hidden name=\"c1TID\" value=\"" + htmlEscape(cTaskId)   + "\">");
                session.out.println("<input type=hidden name=\"cBack\" value=\"" + htmlEscape(cBackURL) + "\">");
                session.out.println(JSHelper.getJsInputLocalizedButton(session, "BUTTON_SAVE", "cOp", "Save"));
                session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
                session.out.println("<a href=\"" + htmlEscape(cBackURL) + "\">" + JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</a>");
                session.out.println("</H2></CENTER></FORM></body></html>");
                return;
            }

            // The confirmation posts cOp=DeleteSure, and only that value makes the remote delete
            // call.
            if("Delete".equals(op)) {
                session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + jspURL + "\">");
                session.out.println("<CENTER><H2>&nbsp;You are about to delete a " + resultType + "</H2><br>");
                session.out.println("<input type=hidden name=\"c1JID\" value=\"" + htmlEscape(cJobId)    + "\">");
                session.out.println("<input type=hidden name=\"c1SID\" value=\"" + htmlEscape(cSubjobId) + "\">");
                session.out.println("<input type=hidden name=\"c1TID\" value=\"" + htmlEscape(cTaskId)   + "\">");
                session.out.println("<input type=hidden name=\"cBack\" value=\"" + htmlEscape(cBackURL) + "\">");
                session.out.println(JSHelper.getJsInputLocalizedButton(session, "BUTTON_DELETE", "cOp", "DeleteSure"));
                session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
                session.out.println("<a href=\"" + htmlEscape(cBackURL) + "\">" + JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</a>");
                session.out.println("</H2></CENTER></FORM></body></html>");
                return;
            }

            // changeRelPriority logs its own failures, so the redirect below always follows.
            if("Save".equals(op)) {
                changeRelPriority(cRelPrio, cJobId, cSubjobId, cTaskId);
                // Only a job-level change, with no sub-job and no task id, is sent to Dotcom
                // neighbours; a failure there is only logged.
                if(cSubjobId == null && cTaskId == null) {
                    // only for jobs (no subjob and task id): inform the peers of the change
                    try {
                        propagateRelPriorityChange(cRelPrio, cJobId, null);
                    } catch(IMException e) {
                        Helper.DEBUG("EXCEPTION: " + Helper.throwable2String(e));
                    }
                }
                // No return follows: the script sends the browser to cBackURL, but the table below
                // is still written into this response.
                session.out.println("<script language=\"JavaScript\">document.location=\"" + jsEscape(cBackURL) + "\";</script>");
            } else if("Suspend".equals(op)) {            
                try {
                    Remote remote      = null;
                    Registry registry  = null;
                    TaskInfo taskInfo  = null;
        
                    registry = LocateRegistry.getRegistry("127.0.0.1",
                                     Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
                    if(registry != null) { 
                        try { 
                        remote   = registry.lookup("EradTaskInfo");
                        taskInfo = (TaskInfo) remote;
                            // Sub-job and task ids may be null; a job-level suspend passes both as
                            // null.
                            taskInfo.suspend(cJobId, cSubjobId, cTaskId);
                        } catch(ClassCastException cce) {
                            throw cce;
                        }
                    }//if
                } catch(Throwable e) {
                    // Errors are only logged, and the redirect below happens either way.
                    Helper.ERRORLOG("createTablePage (Suspend)","Exception: " + e.toString());
                } 
                session.out.println("<script language=\"JavaScript\">document.location=\"" + jsEscape(cBackURL) + "\";</script>");
            } else if("Schedule".equals(op)) {
                try {
                    Remote remote      = null;
                    Registry registry  = null;
                    TaskInfo taskInfo  = null;

                    registry = LocateRegistry.getRegistry("127.0.0.1",
                                     Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
                    if(registry != null) {
                        try {
                        remote   = registry.lookup("EradTaskInfo");
                        taskInfo = (TaskInfo) remote;
                            // Same registry lookup pattern as Suspend, with the same logging of
                            // every failure.
                            taskInfo.schedule(cJobId, cSubjobId, cTaskId);
                        } catch(ClassCastException cce) {
                        throw cce;
                        }
                    }//if
                } catch(Throwable e) {
                    Helper.ERRORLOG("createTablePage (Schedule)","Exception: " + e.toString());
                }
                session.out.println("<script language=\"JavaScript\">document.location=\"" + jsEscape(cBackURL) + "\";</script>");
            } else if("DeleteSure".equals(op)) {
                try {
                    Remote remote      = null;
                    Registry registry  = null;
                    TaskInfo taskInfo  = null;

                    registry = LocateRegistry.getRegistry("127.0.0.1",
                                     Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
                    if(registry != null) {
                        try {
                        remote   = registry.lookup("EradTaskInfo");
                        taskInfo = (TaskInfo) remote;
                            // Only reached after the Delete confirmation form has been submitted.
                            taskInfo.delete(cJobId, cSubjobId, cTaskId);
                        } catch(ClassCastException cce) {
                        throw cce;
                        }
                    }//if
                } catch(Throwable e) {
                    Helper.ERRORLOG("createTablePage (Delete)","Exception: " + e.toString());
                }
                session.out.println("<script language=\"JavaScript\">document.location=\"" + jsEscape(cBackURL) + "\";</script>");
            } else if(op != null && op.startsWith("Batch")) {
                // Batch ops need at least one checked row. Otherwise IMGeneralException is thrown,
                // and it reaches the caller because only IOException is caught in this method.
                if(null == cSelected || cSelected.length == 0) {
                    Helper.DEBUG("General Exception");
                    throw new IMGeneralException("No Task selected", "imadmin/tasksnew.jsp", "No Task selected", null);
                }

                if("BatchDelete".equals(op)) {
                    session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + jspURL + "\">");
                    // Shows how many rows were checked, taken from the number of cGr values.
                    session.out.println("<CENTER><H2>&nbsp;You are about to delete " + cSelected.length + " " + resultType + "(s)</H2><br>");
                    for(int i = 0; i < cSelected.length; i++) {
                        // The selection is carried forward as hidden cGr fields, so the confirming
                        // BatchDeleteSure request sees the same rows.
                        session.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + htmlEscape(cSelected[i]) + "\">");
                    }
                    session.out.println("<input type=hidden name=\"cBack\" value=\"" + htmlEscape(cBackURL) + "\">");
                    session.out.println(JSHelper.getJsInputLocalizedButton(session, "BUTTON_DELETE", "cOp", "BatchDeleteSure"));
                    session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
                    session.out.println("<a href=\"" + htmlEscape(cBackURL) + "\">" + JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</a>");
                    session.out.println("</H2></CENTER></FORM></body></html>");
                    return;
                } else if("BatchEdit".equals(op)) {
                    session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + jspURL + "\">");
                    session.out.println("<CENTER><H2>&nbsp;You are about to change relative priority of " + cSelected.length + " " + resultType + "(s)</H2><br>");
                    // Batch priority starts at 0, since the checked rows may each have a different
                    // current value.
                    session.out.println("Relative Priority: <input type=text name=\"c1RPR\" value=\"" + "0" + "\" maxlength=5 onkeydown=\"return checkForSignedNumber(event)\">");
                    for(int i = 0; i < cSelected.length; i++) {
                        session.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + htmlEscape(cSelected[i]) + "\">");
                    }
                    session.out.println("<input type=hidden name=\"cBack\" value=\"" + htmlEscape(cBackURL) + "\">");
                    session.out.println(JSHelper.getJsInputLocalizedButton(session, "BUTTON_SAVE", "cOp", "BatchSave"));
                    session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
                    session.out.println("<a href=\"" + htmlEscape(cBackURL) + "\">" + JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</a>");
                    session.out.println("</H2></CENTER></FORM></body></html>");
                    return;
                } else {
                
                    List identifiers = decomposeIDs(cSelected);
                    // A "Batch" op not named here, and not handled above, performs no operation
                    // and falls through to the table.
                    if("BatchDeleteSure".equals(op) || "BatchSuspend".equals(op) || "BatchReschedule".equals(op) || "BatchSave".equals(op)) {
                        try {
                            Remote remote      = null;
                            Registry registry  = null;
                            TaskInfo taskInfo  = null;

                            registry = LocateRegistry.getRegistry("127.0.0.1",
                                             Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
                            // One registry lookup serves every identifier in the loop; BatchSave
                            // still makes a separate lookup inside changeRelPriority for each row.
                            if(registry != null) {
                                try {
                                    remote   = registry.lookup("EradTaskInfo");
                                    taskInfo = (TaskInfo) remote;
                                    for(int i = 0; i < identifiers.size(); i++) {
                                        Object entry = identifiers.get(i);
                                        // decomposeIDs yields only TaskIdentifier objects, so this
                                        // check passes for each element.
                                        if(entry instanceof TaskIdentifier) {
                                            TaskIdentifier identifier = (TaskIdentifier)entry;
                                            if("BatchDeleteSure".equals(op)) {
                                                taskInfo.delete(identifier.m_jobID, identifier.m_subjobID, identifier.m_taskID);
                                            } else if("BatchSuspend".equals(op)) {
                                                taskInfo.suspend(identifier.m_jobID, identifier.m_subjobID, identifier.m_taskID);
                                            } else if("BatchReschedule".equals(op)) {
                                                taskInfo.schedule(identifier.m_jobID, identifier.m_subjobID, identifier.m_taskID);
                                            } else if("BatchSave".equals(op)) {
                                                // Every selected row gets the same cRelPrio from the
                                                // BatchEdit form.
                                                changeRelPriority(cRelPrio, identifier.m_jobID, identifier.m_subjobID, identifier.m_taskID);
                                                // only for jobs (no subjob and task id): inform the peers of the change
                                                if(identifier.m_subjobID == null && identifier.m_taskID == null) {
                                                    // An IMException here, or an exception from any
                                                    // remote call in the loop, leaves the loop through
                                                    // the outer catch, so the remaining identifiers are
                                                    // not processed.
                                                    propagateRelPriorityChange(cRelPrio, identifier.m_jobID, null);
                                                }
                                            }
                                        }//if
                                    }//for
                                } catch(ClassCastException cce) {
                                    throw cce;
                                }
                            }//if registry
                        } catch(Throwable e) {
                            Helper.ERRORLOG("createTablePage (Batch operation)","Exception: " + e.toString());
                        }
                        // As with the single operations, there is no return: the table is still
                        // written after the redirect script.
                        session.out.println("<script language=\"JavaScript\">document.location=\"" + jsEscape(cBackURL) + "\";</script>");
                    }
                }//else
            }
            session.out.println("<CENTER>");
            // m_infoResult is checked only after this next()/reset() pair; the value 2 brings up
            // the stale-state warning.
            tasksResult.next();
            tasksResult.reset();            
            if(tasksResult.m_infoResult == 2) {
                session.out.println("<CENTER><font color=red>WARNING: Taskd is currently not running/responding. This is the last known state.</font></center>");
            }            

      try {
            // Errors from the table top are only logged, so the table body is still printed.
            tab.printTableTop( session );
         } catch(IMException e) {
            Helper.DEBUG("EXCEPTION: " + Helper.throwable2String(e));
        }
            
            tab.print( session );
            session.out.println("</CENTER>");
            try {
                // inserts the list form to the end of page
                session.out.println( ListSaveForm.getListSaveForm(listID, session, descriptor) );
            } catch(SQLException e) {
                Helper.DEBUG("EXCEPTION: " + Helper.throwable2String(e));
            }

            if( seeTaskSummary ) {
                session.out.println("<TABLE class=BgShadow width=100%><TR><TD><CENTER>");
                session.out.println("TASK SUMMARY --- ");
                // Runs qst.sh from TOOLS_HOME and writes its output straight into the page; null
                // output is skipped.
                String queueData = Helper.runCommand(IMEnvBase.getEnv("TOOLS_HOME") + "/qst.sh");
                if(queueData != null) session.out.println(queueData);
                session.out.println("</CENTER></TD></TR></TABLE>");
            }
            
            session.out.println("</BODY></HTML>");
        } catch( IOException e ) {
            Helper.DEBUG("EXCEPTION: " + Helper.throwable2String(e));
        }
    }//createTablePage
    
    
    /**
     * Rebuilds CONF/deviceResources.cfg from the target table and the device category table,
     * adding one or more property lines for each row.
     */
    public static void generateDeviceResourcesFile() {
        String target_tbl = IMEnvBase.getEnv("TARGETTBL");
        String devcat_tbl = IMEnvBase.getEnv("DEVICECATTBL");
        // Category column names are looked up through the field manager instead of being fixed in
        // the code.
        String DCNA       = IMBaseFieldManager.staticGetDbName("DCNA");
        String DCPA       = IMBaseFieldManager.staticGetDbName("DCPA");
        String DCRN       = IMBaseFieldManager.staticGetDbName("DCRN");
        
        String initFile   = "resources.cfg";
        // Reads resources.cfg from both CONF and TASKD_HOME; how the two are combined is left to
        // DualPropsConfigReader.
        IMProperties iProp = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + initFile, IMEnvBase.getEnv("TASKD_HOME") + "/" + initFile).getProperties();
        // -1 means no default. A missing or non-integer DeviceDefault leaves it at -1, and then no
        // wildcard rules are added for categories.
        int deviceDefault = -1;
        if(iProp != null && iProp.getProperty("DeviceDefault") != null) {
            try {
                deviceDefault = Integer.parseInt(iProp.getProperty("DeviceDefault"));
            } catch (Exception e) {}
        }
        Helper.DEBUG("generateDeviceResourcesFile runs, devicedefault:" + deviceDefault);
        // The whole file is built in memory and written once at the end, so an exception on the
        // way leaves the old file as it was.
        String content   = "", rule = "";
        // try-with-resources closes both statements, and closing a JDBC statement also closes its
        // open result set.
        try (Statement st  = IMEnv.getDB().createStatement();
             Statement st2 = IMEnv.getDB().createStatement()) {
            String id        = null, resourceno     = null, 
                   resourcedc = null, resourceh     = null, 
                   resourcereg = null, resourceDbreg = null,
                   resource  = null, parentid      = null;
            // Rows come in ID order, so the target lines appear in the file in that order.
            ResultSet rs  = st.executeQuery("select * from " + target_tbl + " order by ID");
            while(rs != null && rs.next()) {
                id         = rs.getString("ID");
                resourceno = rs.getString("RESOURCENO");
                resourcedc = rs.getString("RESOURCEDICOM");
                resourceh  = rs.getString("RESOURCEHTTP");
				resourcereg = rs.getString("RESOURCEREG");
				resourceDbreg = rs.getString("RESOURCEDBASEREG");
                // dc stays -1 when RESOURCENO is null or not an integer, and that -1 is written
                // into the rule.
                int dc = -1;
                if(resourceno != null) {
                    try {
                        dc = Integer.parseInt(resourceno);
                    } catch(NumberFormatException nfe) {}
                }
                parentid = rs.getString("CATEGORYID");
                // getRule prefixes the id with the names of its parent categories and may add
                // DICOM and HTTP lines for this target.
                rule = getRule(id, parentid, dc, resourcedc, resourceh, false);
                content = content + rule;
                // REG and DBASEREG lines are added only when their column parses as an integer,
                // and they use the bare id with no category prefix. For example id "T5" with
                // RESOURCEREG "3" gives System.REG.Process.T5="3".
                if(resourcereg != null) {
                    try {
                        dc = Integer.parseInt(resourcereg);
                        rule = "System.REG.Process." + id + "=\"" + dc + "\"\n";
                        content = content + rule;
                    } catch(NumberFormatException nfe) {}
                }
				if(resourceDbreg != null) {
                    try {
                        dc = Integer.parseInt(resourceDbreg);
                        rule = "System.DBASEREG.Process." + id + "=\"" + dc + "\"\n";
                        content = content + rule;
                    } catch(NumberFormatException nfe) {}
                }

            }
            // Each category row gets its own device rule, built through the same parent walk.
            ResultSet rs2 = st2.executeQuery("select * from " + devcat_tbl);
            while(rs2 != null && rs2.next()) {
                id        = rs2.getString(DCNA);
                resource  = rs2.getString(DCRN);
                int dc = -1;
                if(resource != null) {
                    try {
                        dc = Integer.parseInt(resource);
                    } catch(NumberFormatException nfe) {}
                }
                parentid  = rs2.getString(DCPA);
                rule = getRule(id, parentid, dc, null, null, false);
                content = content + rule;
                // With a default set, each category also gets a ".*" wildcard line carrying
                // deviceDefault.
                if(deviceDefault != -1) {
                    rule = getRule(id, parentid, deviceDefault, null, null, true);
                    content = content + rule;
                }
            }
            // The file is written in full each run, with no merging with the previous content.
            Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/deviceResources.cfg", content);

        } catch(Exception e) {
            // Any failure is only logged, and no file is written.
            Helper.ERRORLOG("generateDeviceResourcesFile","EXCEPTION:" + Helper.throwable2String(e));
        }
    }//generateDeviceResourcesFile
    
    
    /**
     * Builds the device rule for one entry. It walks the category parents to form a dotted id and
     * then writes one resource line; for non-wildcard calls it may add DICOM and HTTP lines.
     */
    public static String getRule(String id, String parid, int resourceno, String dc, String http, boolean splat) throws SQLException {
        String devcat_tbl = IMEnvBase.getEnv("DEVICECATTBL");
        String DCID       = IMBaseFieldManager.staticGetDbName("DCID");
        String DCNA       = IMBaseFieldManager.staticGetDbName("DCNA");
        String DCPA       = IMBaseFieldManager.staticGetDbName("DCPA");
        String rule       = null;
        // One prepared statement is reused for every parent lookup in the walk.
        PreparedStatement st2 = IMEnv.getDB().prepareStatement("select * from " + devcat_tbl + " where " + DCID + "=?");
        // walk up the category parents, prefixing the id with each category name
        while(parid != null && !"-1".equals(parid)) {
            String name = null;
            st2.setString(1, parid);
            ResultSet rs2     = st2.executeQuery();
            if(rs2 != null && rs2.next()) {
                name = rs2.getString(DCNA);
                // A category with a null name adds no prefix, but the walk still climbs to its
                // parent.
                if(name != null) id = name + "." + id;
                parid = rs2.getString(DCPA);
            } else {
                parid = null;
            } 
        } 
        st2.close();    // also closes its last result set
        if(splat) {
             // The wildcard form with the default 2 would give, for example,
             // System.NET.Devices.Site.Scanners.*="2".
             rule = "System.NET.Devices." + id + ".*=\"" + resourceno + "\"\n";
        } else {
             rule = "System.NET.Devices." + id + "=\"" + resourceno + "\"\n";
        }
        if(!splat) {
            // DICOM and HTTP values are written only when they parse as integers, so "007" is
            // written as "7" and "abc" is left out; wildcard calls never add them.
            if(dc != null) {
                try {
                    int dcr = Integer.parseInt(dc);
                    rule = rule + "System.NET.Devices." + id + ".DICOM=\"" + dcr + "\"\n";
                } catch(NumberFormatException nfe) {}
            }
            if(http != null) {
                try {
                    int httpr = Integer.parseInt(http);
                    rule = rule + "System.NET.Devices." + id + ".HTTP=\"" + httpr + "\"\n";
                } catch(NumberFormatException nfe) {}
            }
        }
        return rule;
    }//getRule


    /**
     * True only when the system property "Taskd" is exactly "true"; a missing property gives
     * false.
     */
    public static boolean isInTaskdVM() {
        return ("true".equals(System.getProperties().getProperty("Taskd")));
    }

    /**
     * Schedules the tasks for the given cID.
     * It depends if we are in the taskd or UI VM
     * @param cID
     * @throws Throwable
     */
    public static boolean scheduleVMIndependent(String cID) throws Throwable {
        // Inside the daemon's VM the call goes straight to Taskd; elsewhere it goes through the
        // RMI registry.
        if (isInTaskdVM()) {
            return Taskd.schedule(cID);
        } else {
            Remote remote = null;
            Registry registry = null;
            TaskInfo taskInfo = null;
            registry = LocateRegistry.getRegistry("127.0.0.1",
                         Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            if (registry != null) {
                try {
                    remote = registry.lookup("EradTaskInfo");
                    taskInfo = (TaskInfo)remote;
                    // Unlike the page operations, exceptions here are not logged but passed to the
                    // caller, since the method throws Throwable.
                    return taskInfo.schedule(cID);
                } catch (ClassCastException cce) {
                    throw cce;
                }
            }//if
            // false is also returned when the registry stub is null.
            return false;
        }//if
    }//scheduleVMIndependent
    

    public static boolean deleteVMIndependent(String cID) throws Throwable {
        // Same test as isInTaskdVM.
        if ("true".equals(
            System.getProperties().getProperty("Taskd"))) {
            return Taskd.delete(cID);
        } else {
            Remote remote = null;
            Registry registry = null;
            TaskInfo taskInfo = null;
            registry = LocateRegistry.getRegistry("127.0.0.1",
                         Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            if (registry != null) {
                try {
                    remote = registry.lookup("EradTaskInfo");
                    taskInfo = (TaskInfo)remote;
                    // Returns the remote result; lookup and remote failures are passed to the
                    // caller.
                    return taskInfo.delete(cID);
                } catch (ClassCastException cce) {
                    throw cce;
                }
            }//if
            return false;
        }//if
    }//deleteVMIndependent


    /**
     * Escapes the five HTML-special characters for use in attribute values and text. For example
     * a"<b becomes a&quot;&lt;b.
     */
    private static String htmlEscape(String s) {
        // String.valueOf turns null into the text "null", so the method never returns null.
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length() + 16);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }//htmlEscape


    private static String jsEscape(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length() + 16);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Covers control characters, quotes, backslash, the HTML-special characters, and
            // U+2028 and U+2029, which end a line inside a script string.
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }//jsEscape
}//TaskToolbox
