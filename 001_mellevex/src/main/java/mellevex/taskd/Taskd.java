package mellevex.taskd;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * The task daemon. It runs the tasks queued in the table $TASKTBL, the lowest PRIO first: a line
 * "pkg.Class args..." of type "class" as an IMScript in this VM, any other as a shell line. At
 * most $TASKD_THREADS run at once, within the resource limits; a failed task is tried again
 * $TASKD_RETRY_DELAY seconds later, until it has failed $TASKD_MAX_RETRIES times (then it stays
 * as "Failed"). Its jobs, sub-jobs and tasks stand in the tables $JOBTBL, $SUBJOBTBL and
 * $TASKTBL, kept as they are (the last known state while the daemon is down); it serves TaskInfo
 * over RMI on 127.0.0.1:$RMIREGISTRY_PORT under the name "EradTaskInfo".
 * <p>
 * Resource limits: $CONF/resources.cfg (over $TASKD_HOME/resources.cfg) and
 * $CONF/deviceResources.cfg (written at the start from the devices and device categories
 * tables, TaskToolbox.generateDeviceResourcesFile), lines Name="n": at most n running tasks
 * hold the resource Name or one under it (Name.x...); Name.*="n" limits each Name.x that has
 * no limit of its own. A negative n sets no limit.
 * <p>
 * "java mellevex.taskd.Taskd" starts the daemon; "java mellevex.taskd.Taskd TYPE LINE..." queues
 * a task in a new job and prints its ID.
 */
public class Taskd {

	static final String JOBTBL = IMEnvBase.getEnv("JOBTBL");
	static final String SUBJOBTBL = IMEnvBase.getEnv("SUBJOBTBL");
	static final String TASKTBL = IMEnvBase.getEnv("TASKTBL");

	/**
	 * The state of a job or sub-job, from its tasks: Running before Scheduled before Suspended
	 * before Failed.
	 */
	private static final String STATE = "(select elt(min(field(t.QUEUE,'Running','Scheduled','Suspended','Failed')),"
			+ "'Running','Scheduled','Suspended','Failed') from " + TASKTBL + " t where t.JOBID=";

	/**
	 * Brings the sub-jobs and the job with the ID "?" in line with their tasks: priorities,
	 * counts and states; a sub-job or job with no task left goes.
	 */
	private static final String[] REFRESH = {
			"update " + SUBJOBTBL + " s join " + JOBTBL + " j on s.JOBID=j.JOBID set s.BASEPRIO=j.PRIO, s.PRIO=j.PRIO+s.RELPRIO where s.JOBID=?",
			"update " + TASKTBL + " t join " + SUBJOBTBL + " s on t.JOBID=s.JOBID and t.SUBJOBID=s.SUBJOBID"
					+ " set t.BASEPRIO=s.PRIO, t.PRIO=s.PRIO+t.RELPRIO where t.JOBID=?",
			"delete from " + SUBJOBTBL + " where JOBID=? and SUBJOBID not in (select SUBJOBID from " + TASKTBL + " where JOBID=?)",
			"delete from " + JOBTBL + " where JOBID=? and not exists (select 1 from " + TASKTBL + " where JOBID=?)",
			"update " + SUBJOBTBL + " s set s.TASKS=(select count(*) from " + TASKTBL + " t where t.JOBID=s.JOBID and t.SUBJOBID=s.SUBJOBID),"
					+ " s.QUEUE=" + STATE + "s.JOBID and t.SUBJOBID=s.SUBJOBID) where s.JOBID=?",
			"update " + JOBTBL + " j set j.SUBJOBS=(select count(*) from " + SUBJOBTBL + " s where s.JOBID=j.JOBID),"
					+ " j.TASKS=(select count(*) from " + TASKTBL + " t where t.JOBID=j.JOBID), j.QUEUE=" + STATE + "j.JOBID) where j.JOBID=?" };

	private static Taskd s_daemon;
	private static Registry s_registry;
	private static TaskInfo s_info;

	/**
	 * The script of a class task and its properties, kept from one try to the next.
	 */
	private record Script(IMScript script, Properties props) {
	}

	private final int m_threads = Integer.parseInt(IMEnvBase.getEnv("TASKD_THREADS"));
	private final ExecutorService m_pool = Executors.newFixedThreadPool(m_threads, r -> {
		Thread t = new Thread(r, "Taskd worker");
		t.setDaemon(true);
		return t;
	});
	/** the resources of each running task, by task ID */
	private final Map<String, List<String>> m_running = new ConcurrentHashMap<String, List<String>>();
	private final Map<String, Script> m_scripts = new ConcurrentHashMap<String, Script>();

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			String line = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
			String name = split(line)[0];
			System.out.println(new IMScriptContext().createChildTask(name.substring(name.lastIndexOf('/') + 1), line, args[0]));
			return;
		}
		start();
		Thread.currentThread().join();
	}

	/**
	 * Starts the daemon in this VM (marked by the system property Taskd=true): serves TaskInfo,
	 * takes the tasks a stop left running as waiting and runs the queued tasks from now on (once
	 * per VM).
	 */
	public static synchronized void start() throws Exception {
		if (s_daemon != null) {
			return;
		}
		System.setProperty("Taskd", "true");
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		s_registry = LocateRegistry.createRegistry(Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")), null, loopback);
		s_info = new Info();
		s_registry.rebind("EradTaskInfo", UnicastRemoteObject.exportObject(s_info, 0, null, loopback));
		IMEnv.executeUpdate("update " + TASKTBL + " set QUEUE='Scheduled' where QUEUE='Running'");
		refresh(null);
		TaskToolbox.generateDeviceResourcesFile();
		s_daemon = new Taskd();
		Thread loop = new Thread(s_daemon::loop, "Taskd");
		loop.setDaemon(true);
		loop.start();
	}

	/**
	 * Has the daemon of this VM, if any, look for tasks to run now.
	 */
	static void wakeUp() {
		Taskd daemon = s_daemon;
		if (daemon != null) {
			synchronized (daemon) {
				daemon.notifyAll();
			}
		}
	}

	private void loop() {
		while (true) {
			try {
				startTasks();
			} catch (Throwable t) {
				Helper.ERRORLOG("Taskd: " + Helper.throwable2String(t));
			}
			synchronized (this) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Starts the waiting tasks that are due, the most urgent first, while threads are free and
	 * their resources within the limits.
	 */
	private void startTasks() throws SQLException {
		Properties limits = limits();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + TASKTBL
				+ " where QUEUE='Scheduled' and NEXTRUN<=? order by PRIO, TASKID")) {
			ps.setLong(1, System.currentTimeMillis());
			ResultSet rs = ps.executeQuery();
			while (m_running.size() < m_threads && rs.next()) {
				String id = rs.getString("TASKID");
				String job = rs.getString("JOBID");
				List<String> resources = Arrays.asList(rs.getString("RESOURCES").split(" +"));
				if (!fits(resources, limits) || IMEnv.executeUpdate("update " + TASKTBL + " set QUEUE='Running' where TASKID=? and QUEUE='Scheduled'", id) == 0) {
					continue;
				}
				m_running.put(id, resources);
				refresh(job);
				String subjob = rs.getString("SUBJOBID"), type = rs.getString("TYPE"), command = rs.getString("COMMAND"),
						user = rs.getString("USERID");
				int retries = rs.getInt("RETRIES");
				m_pool.execute(() -> run(id, job, subjob, type, command, user, retries));
			}
		}
	}

	/**
	 * @return the limits by resource name, those that set one
	 */
	private static Properties limits() {
		String conf = IMEnvBase.getEnv("CONF");
		IMProperties read = new DualPropsConfigReader(conf + "/resources.cfg", IMEnvBase.getEnv("TASKD_HOME") + "/resources.cfg").getProperties();
		read.putAll(new DualPropsConfigReader(conf + "/deviceResources.cfg", "").getProperties());
		Properties limits = new Properties();
		for (String name : read.stringPropertyNames()) {
			try {
				int n = Integer.parseInt(read.getProperty(name).replace("\"", "").trim());
				if (n >= 0) {
					limits.setProperty(name, String.valueOf(n));
				}
			} catch (NumberFormatException e) {
				// not a limit
			}
		}
		return limits;
	}

	private boolean fits(List<String> resources, Properties limits) {
		for (String r : resources) {
			for (String name : limits.stringPropertyNames()) {
				String held = name;
				if (name.endsWith(".*")) {
					String prefix = name.substring(0, name.length() - 1);
					if (!r.startsWith(prefix)) {
						continue;
					}
					int dot = r.indexOf('.', prefix.length());
					held = dot < 0 ? r : r.substring(0, dot);
					if (limits.containsKey(held)) {
						continue;
					}
				} else if (!r.equals(name) && !r.startsWith(name + ".")) {
					continue;
				}
				if (count(held) >= Integer.parseInt(limits.getProperty(name))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return how many running tasks hold the resource or one under it
	 */
	private int count(String resource) {
		int n = 0;
		for (List<String> held : m_running.values()) {
			if (held.stream().anyMatch(r -> r.equals(resource) || r.startsWith(resource + "."))) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Tries the task once and records the outcome: a done task goes, a failed one waits for its
	 * next try or, after the last, stays as "Failed".
	 */
	private void run(String id, String job, String subjob, String type, String command, String user, int retries) {
		int rc = 1;
		boolean runnable = true;
		Script s = m_scripts.get(id);
		try {
			if (!"class".equals(type)) {
				Helper.DEBUG("Taskd runs task " + id + ": " + command);
				rc = new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
			} else {
				if (s == null) {
					String[] argv = split(command);
					s = new Script((IMScript) Class.forName(argv[0]).getDeclaredConstructor().newInstance(), new Properties());
					runnable = s.script().parseArguments(Arrays.copyOfRange(argv, 1, argv.length), s.props());
					m_scripts.put(id, s);
				}
				if (runnable) {
					Helper.DEBUG("Taskd runs task " + id + ": " + s.script().toPrintString(s.props()));
					rc = s.script().runCommand(s.props(), retries, new IMScriptContext(job, subjob, id, user));
				}
			}
		} catch (Throwable t) {
			Helper.ERRORLOG("Taskd: task " + id + " (" + command + "): " + Helper.throwable2String(t));
		}
		try {
			if (rc != 0) {
				retries++;
			}
			boolean last = rc != 0 && (!runnable || retries >= Integer.parseInt(IMEnvBase.getEnv("TASKD_MAX_RETRIES")));
			if (s != null) {
				watson(s, retries, last ? -1 : rc);
				if (rc == 0 || last) {
					m_scripts.remove(id);
					s.script().cleanup(s.props());
				}
			}
			if (rc == 0) {
				IMEnv.executeUpdate("delete from " + TASKTBL + " where TASKID=?", id);
			} else if (last) {
				IMEnv.executeUpdate("update " + TASKTBL + " set QUEUE='Failed', RETRIES=? where TASKID=?", retries, id);
			} else {
				long next = System.currentTimeMillis() + 1000L * Long.parseLong(IMEnvBase.getEnv("TASKD_RETRY_DELAY"));
				IMEnv.executeUpdate("update " + TASKTBL + " set QUEUE='Scheduled', RETRIES=?, NEXTRUN=? where TASKID=?", retries, next, id);
			}
			refresh(job);
		} catch (Throwable t) {
			Helper.ERRORLOG("Taskd: task " + id + " ended with " + rc + ": " + Helper.throwable2String(t));
		} finally {
			m_running.remove(id);
			wakeUp();
		}
	}

	private static void watson(Script s, int retries, int execstatus) {
		if (execstatus != 0) {
			DrWatson alert = s.script().getWatsonMessage(s.props(), retries, execstatus);
			if (alert != null) {
				Helper.ERRORLOG("Taskd: " + alert);
			}
		}
	}

	/**
	 * Splits a task line into its words; a word in double or single quotes may hold blanks.
	 */
	static String[] split(String line) {
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		}
		return words.toArray(new String[0]);
	}

	/**
	 * Brings the job (every job for null) in line with its tasks.
	 */
	static void refresh(String jobID) throws SQLException {
		if (jobID == null) {
			try (Statement st = IMEnv.getDB().createStatement()) {
				ResultSet rs = st.executeQuery("select JOBID from " + JOBTBL);
				while (rs.next()) {
					refresh(rs.getString(1));
				}
			}
			return;
		}
		for (String sql : REFRESH) {
			Object[] params = new Object[sql.length() - sql.replace("?", "").length()];
			Arrays.fill(params, jobID);
			IMEnv.executeUpdate(sql, params);
		}
	}

	/**
	 * @return the ID of a job with that name, or null
	 */
	static String findJob(String name) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select JOBID from " + JOBTBL + " where NAME=? order by JOBID")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * @return the ID of the new job
	 */
	static String createJob(String name, String user) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + JOBTBL + " (NAME, USERID) values (?,?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, name);
			ps.setString(2, user);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getString(1);
		}
	}

	/**
	 * Queues a task in the job (opened again if it has gone) and its sub-job; the study, peer,
	 * name and resources of a class task come from its script.
	 *
	 * @return the task as "<JobID>/<SubjobID>/<TaskID>"
	 */
	static String createTask(String job, String jobName, String subjob, String childName, String command, String type, String user)
			throws SQLException {
		String name = childName, resources = "", study = null, peer = null;
		if ("class".equals(type)) {
			try {
				String[] argv = split(command);
				IMScript script = (IMScript) Class.forName(argv[0]).getDeclaredConstructor().newInstance();
				Properties props = new Properties();
				script.parseArguments(Arrays.copyOfRange(argv, 1, argv.length), props);
				name = script.getDisplayName(props);
				resources = String.join(" ", script.getResources(props));
				study = script.getProperty("1PST", props);
				peer = script.getProperty("1PPE", props);
			} catch (Throwable t) {
				Helper.ERRORLOG("Taskd: cannot read the task " + command + ": " + Helper.throwable2String(t));
			}
		}
		String update = " on duplicate key update STUDY=coalesce(STUDY,values(STUDY)), PEER=coalesce(PEER,values(PEER))";
		IMEnv.executeUpdate("insert into " + JOBTBL + " (JOBID, NAME, USERID, STUDY, PEER) values (?,?,?,?,?)" + update, job, jobName, user, study, peer);
		IMEnv.executeUpdate("insert into " + SUBJOBTBL + " (JOBID, SUBJOBID, NAME, USERID, STUDY, PEER) values (?,?,?,?,?,?)" + update, job, subjob,
				childName, user, study, peer);
		String id;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + TASKTBL
				+ " (JOBID, SUBJOBID, NAME, QUEUE, TYPE, COMMAND, RESOURCES, USERID, STUDY, PEER) values (?,?,?,'Scheduled',?,?,?,?,?,?)",
				Statement.RETURN_GENERATED_KEYS)) {
			Object[] values = { job, subjob, name, type, command, resources, user, study, peer };
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			id = rs.getString(1);
		}
		refresh(job);
		wakeUp();
		return job + "/" + subjob + "/" + id;
	}

	/**
	 * @see TaskInfo#list(String, String)
	 */
	static List<TaskIdentifier> list(String jobID, String subjobID) {
		List<TaskIdentifier> tasks = new ArrayList<TaskIdentifier>();
		List<Object> params = new ArrayList<Object>();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select JOBID, SUBJOBID, TASKID from " + TASKTBL
				+ where(jobID, subjobID, null, params) + " order by PRIO, TASKID")) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				tasks.add(new TaskIdentifier(rs.getString(1), rs.getString(2), rs.getString(3)));
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("Taskd.list: " + Helper.throwable2String(e));
		}
		return tasks;
	}

	private static String where(String jobID, String subjobID, String taskID, List<Object> params) {
		StringBuilder where = new StringBuilder(" where 1=1");
		String[] columns = { "JOBID", "SUBJOBID", "TASKID" };
		String[] ids = { jobID, subjobID, taskID };
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != null) {
				where.append(" and ").append(columns[i]).append("=?");
				params.add(ids[i]);
			}
		}
		return where.toString();
	}

	/**
	 * Suspends, schedules, deletes or sets the relative priority of ("priority") a job, sub-job
	 * or task.
	 *
	 * @return true when a row changed
	 */
	static boolean change(String op, String jobID, String subjobID, String taskID, int relPriority) {
		List<Object> params = new ArrayList<Object>();
		String where = where(jobID, subjobID, taskID, params);
		try {
			int n;
			if ("delete".equals(op)) {
				n = IMEnv.executeUpdate("delete from " + TASKTBL + where, params.toArray());
			} else if ("suspend".equals(op)) {
				n = IMEnv.executeUpdate("update " + TASKTBL + " set QUEUE='Suspended'" + where + " and QUEUE<>'Running'", params.toArray());
			} else if ("schedule".equals(op)) {
				n = IMEnv.executeUpdate("update " + TASKTBL + " set QUEUE='Scheduled', NEXTRUN=0" + where + " and QUEUE<>'Running'", params.toArray());
			} else {
				params.add(0, relPriority);
				n = IMEnv.executeUpdate("update " + (taskID != null ? TASKTBL : subjobID != null ? SUBJOBTBL : JOBTBL) + " set RELPRIO=?" + where,
						params.toArray());
				IMEnv.executeUpdate("update " + JOBTBL + " set PRIO=BASEPRIO+RELPRIO");
			}
			refresh(jobID);
			wakeUp();
			return n > 0;
		} catch (SQLException e) {
			Helper.ERRORLOG("Taskd." + op + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * Schedules the tasks of the job with ID cID now.
	 */
	public static boolean schedule(String cID) {
		return change("schedule", cID, null, null, 0);
	}

	public static boolean delete(String cID) {
		return change("delete", cID, null, null, 0);
	}

	/**
	 * TaskInfo as the daemon serves it.
	 */
	private static class Info implements TaskInfo {

		public List<TaskIdentifier> list(String jobID, String subjobID) {
			return Taskd.list(jobID, subjobID);
		}

		public void changeRelPriority(String jobID, int relPriority, String subjobID, String taskID) {
			change("priority", jobID, subjobID, taskID, relPriority);
		}

		public void suspend(String jobID, String subjobID, String taskID) {
			change("suspend", jobID, subjobID, taskID, 0);
		}

		public void schedule(String jobID, String subjobID, String taskID) {
			change("schedule", jobID, subjobID, taskID, 0);
		}

		public void delete(String jobID, String subjobID, String taskID) {
			change("delete", jobID, subjobID, taskID, 0);
		}

		public boolean schedule(String cID) {
			return Taskd.schedule(cID);
		}

		public boolean delete(String cID) {
			return Taskd.delete(cID);
		}
	}
}
