-- The database schema of this server (MariaDB). Each table is dropped and created again, so
-- that loading this file gives an empty database; each statement ends with ";" at a line end.
-- mellevex/db/fields.conf describes the columns by their column IDs.

-- The devices ($TARGETTBL): this server (TYPE 'S'), the servers of its hierarchy (its parent 'P',
-- its children 'C', other servers 'R') and DICOM devices ('D'). PARENT is a server's parent
-- server; DBONLY (it holds the database only, the images stay below), MULTICLUSTER and SCHEDULER
-- are 'Y' or 'N'. HOST and AE are its DICOM address, HOSTNAME the name its pages are reached by,
-- PROTOCOL 'S' for https.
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
	SCHEDULER CHAR(1) NOT NULL DEFAULT 'N'
);

-- The studies ($STUDYTBL): dates as YYYYMMDD, times as HHMMSS, MAINST the study's status.
DROP TABLE IF EXISTS studies;
CREATE TABLE studies (
	STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
	ORDERNUM VARCHAR(64),
	PATID VARCHAR(64),
	PATNAME VARCHAR(64),
	STDATE CHAR(8),
	STTIME CHAR(6),
	MAINST INT
);
