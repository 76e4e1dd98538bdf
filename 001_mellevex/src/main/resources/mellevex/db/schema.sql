-- The database schema of this server (MariaDB). Each table is dropped and created again, so
-- that loading this file gives an empty database; each statement ends with ";" at a line end.
-- mellevex/db/fields.conf describes the columns by their column IDs.

-- The devices ($TARGETTBL): this server (TYPE 'S'), the servers of its hierarchy (its parent 'P',
-- its children 'C', other servers 'R') and DICOM devices ('D'). PARENT is a server's parent
-- server; DBONLY (it holds the database only, the images stay below), MULTICLUSTER and SCHEDULER
-- are 'Y' or 'N'. HOST and AE are its DICOM address, HOSTNAME the name its pages are reached by,
-- PROTOCOL 'S' for https. CATEGORYID is the device's category; the RESOURCE* columns are how many
-- tasks of the task daemon may use the device at once (RESOURCENO in all, RESOURCEDICOM over
-- DICOM, RESOURCEHTTP over HTTP; RESOURCEREG and RESOURCEDBASEREG registering its objects and their
-- database records), NULL for no limit (TaskToolbox.generateDeviceResourcesFile).
DROP TABLE IF EXISTS devices;
CREATE TABLE devices (
	ID VARCHAR(64) NOT NULL PRIMARY KEY,
	TYPE CHAR(1) NOT NULL,
	HOST VARCHAR(255),
	HOSTNAME VARCHAR(255),
	AE VARCHAR(16),
	PROTOCOL CHAR(1),
	PARENT VARCHAR(64),
	DBONLY CHAR(1) NOT NULL DEFAULT 'N',
	MULTICLUSTER CHAR(1) NOT NULL DEFAULT 'N',
	SCHEDULER CHAR(1) NOT NULL DEFAULT 'N',
	CATEGORYID int,
	RESOURCENO int,
	RESOURCEDICOM int,
	RESOURCEHTTP int,
	RESOURCEREG int,
	RESOURCEDBASEREG int
);

-- The device categories ($DEVICECATTBL), a tree: PARENTID the category above (NULL or -1 at the
-- top), RESOURCENO how many tasks may use the category's devices at once.
DROP TABLE IF EXISTS devicecategories;
CREATE TABLE devicecategories (
	ID int NOT NULL PRIMARY KEY,
	NAME varchar(64) NOT NULL,
	PARENTID int,
	RESOURCENO int
);

-- The services of the devices ($DEVSERVTBL): SERVICE a code such as StrP, QR_U or UnEd (the
-- studies retrieved from the device are not to be edited).
DROP TABLE IF EXISTS devservices;
CREATE TABLE devservices (
	DEVICE VARCHAR(64) NOT NULL,
	SERVICE CHAR(4) NOT NULL,
	PRIMARY KEY (DEVICE, SERVICE)
);

-- The studies ($STUDYTBL): dates as YYYYMMDD, times as HHMMSS, MAINST the study's status,
-- RCVDATE and RCVTIME when it was received, FOLDER the folder holding it ('' for none),
-- SRCSTUDY the study that a shortcut stands for (NULL for a study of its own), NUMIMG its number
-- of images, CHANGED whether it changed after it was read (mellevex.types.enumeration.IMTypeCHGD).
DROP TABLE IF EXISTS studies;
CREATE TABLE studies (
	STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
	ORDERNUM VARCHAR(64),
	PATID VARCHAR(64),
	PNAME VARCHAR(64),
	STDATE CHAR(8),
	STTIME CHAR(6),
	MAINST INT,
	RCVDATE CHAR(8),
	RCVTIME CHAR(6),
	FOLDER VARCHAR(64) NOT NULL DEFAULT '',
	SRCSTUDY VARCHAR(64),
	NUMIMG INT,
	CHANGED CHAR(1) NOT NULL DEFAULT '0',
	STYDESCR VARCHAR(64)
);

-- The studies of the archive ($ARCHIVETBL), by study: the patient's name and ID, the accession
-- number, the study's date (YYYYMMDD) and time (HHMMSS), modality and description.
DROP TABLE IF EXISTS archive;
CREATE TABLE archive (
	STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
	PNAME VARCHAR(64),
	PID VARCHAR(64),
	ACCNO VARCHAR(16),
	THEDATE CHAR(8),
	THETIME CHAR(6),
	MODALITY VARCHAR(16),
	STYDESCR VARCHAR(64)
);

-- The groups of users, and the users ($ACCESSTBL) with their group (AGROUP). A user's saved lists
-- are files in $USERS_DATA/<login>/filters, a group's in $USERS_DATA/#<group>/filters.
-- RADARGUID: the radar group ID of a user, else of the user's group (else radarsettings.conf's).
DROP TABLE IF EXISTS Groups;
CREATE TABLE Groups (
	ID VARCHAR(64) NOT NULL PRIMARY KEY,
	RADARGUID VARCHAR(64)
);
DROP TABLE IF EXISTS users;
CREATE TABLE users (
	ID VARCHAR(64) NOT NULL PRIMARY KEY,
	AGROUP VARCHAR(64),
	RADARGUID VARCHAR(64)
);

-- The objects ($OBJECTTBL): the files FNAME of a study's DICOM data folder, SOPCLUID their class.
DROP TABLE IF EXISTS objects;
CREATE TABLE objects (
	STYIUID VARCHAR(64) NOT NULL,
	FNAME VARCHAR(255) NOT NULL,
	SOPCLUID VARCHAR(64),
	PRIMARY KEY (STYIUID, FNAME)
);

-- The task daemon (mellevex.taskd.Taskd): its jobs, their sub-jobs and their tasks, as the task
-- pages show them (the task table columns 1JID JOBID, 1SID SUBJOBID, 1TID TASKID, 1JNA NAME,
-- 1QUE QUEUE, 1RPR RELPRIO, 1BPR BASEPRIO, 1PRI PRIO, 1SNO SUBJOBS, 1TNO TASKS, 1TYP TYPE,
-- 1SCN COMMAND, 1RES RESOURCES, 1DAT CREATED, 1USE USERID, 1PPE PEER, 1PST STUDY). QUEUE is
-- Running, Scheduled, Suspended or Failed (of a job or sub-job: the first of these that one of its
-- tasks is in). PRIO = BASEPRIO + RELPRIO, the lowest runs first, and a sub-job's BASEPRIO is its
-- job's PRIO, a task's its sub-job's. A task is "class" (an IMScript line) or "sh" (a shell line).
DROP TABLE IF EXISTS job;
CREATE TABLE job (
	JOBID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	NAME varchar(255),
	QUEUE varchar(16),
	RELPRIO int NOT NULL DEFAULT 0,
	BASEPRIO int NOT NULL DEFAULT 0,
	PRIO int NOT NULL DEFAULT 0,
	SUBJOBS int NOT NULL DEFAULT 0,
	TASKS int NOT NULL DEFAULT 0,
	CREATED datetime NOT NULL DEFAULT current_timestamp,
	USERID varchar(64),
	PEER varchar(255),
	STUDY varchar(128)
);

DROP TABLE IF EXISTS subjob;
CREATE TABLE subjob (
	JOBID int NOT NULL,
	SUBJOBID varchar(255) NOT NULL,
	NAME varchar(255),
	QUEUE varchar(16),
	RELPRIO int NOT NULL DEFAULT 0,
	BASEPRIO int NOT NULL DEFAULT 0,
	PRIO int NOT NULL DEFAULT 0,
	TASKS int NOT NULL DEFAULT 0,
	CREATED datetime NOT NULL DEFAULT current_timestamp,
	USERID varchar(64),
	PEER varchar(255),
	STUDY varchar(128),
	PRIMARY KEY (JOBID, SUBJOBID)
);

-- RETRIES counts the failed tries of a task, NEXTRUN (ms since 1970) is when it may run again.
DROP TABLE IF EXISTS task;
CREATE TABLE task (
	TASKID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	JOBID int NOT NULL,
	SUBJOBID varchar(255) NOT NULL,
	NAME varchar(255),
	QUEUE varchar(16) NOT NULL,
	RELPRIO int NOT NULL DEFAULT 0,
	BASEPRIO int NOT NULL DEFAULT 0,
	PRIO int NOT NULL DEFAULT 0,
	TYPE varchar(8) NOT NULL,
	COMMAND text NOT NULL,
	RESOURCES text NOT NULL,
	CREATED datetime NOT NULL DEFAULT current_timestamp,
	USERID varchar(64),
	PEER varchar(255),
	STUDY varchar(128),
	RETRIES int NOT NULL DEFAULT 0,
	NEXTRUN bigint NOT NULL DEFAULT 0,
	KEY (JOBID, SUBJOBID)
);

-- The admin messages (mellevex.util.IMMessage): NAME (e.g. WARN_<repository>), the lines of
-- CONTENT (HTML), the user groups it is shown to (USERGROUPS, comma-separated), LIFETIME in
-- minutes after SAVED (ms since 1970), 0 hiding it. message_user: when the message was shown to
-- a user (NOTIFIED) and when the user acknowledged it (ACKNOWLEDGED, null: not yet), in ms.
DROP TABLE IF EXISTS message;
CREATE TABLE message (
	NAME varchar(255) NOT NULL PRIMARY KEY,
	CREATOR varchar(64),
	CONTENT text,
	USERGROUPS varchar(255),
	LIFETIME bigint NOT NULL DEFAULT 0,
	SAVED bigint NOT NULL DEFAULT 0
);

DROP TABLE IF EXISTS message_user;
CREATE TABLE message_user (
	NAME varchar(255) NOT NULL,
	USERID varchar(64) NOT NULL,
	NOTIFIED bigint,
	ACKNOWLEDGED bigint,
	PRIMARY KEY (NAME, USERID)
);
