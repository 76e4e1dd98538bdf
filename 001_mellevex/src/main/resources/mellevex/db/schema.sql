-- The database schema of this server (MariaDB). Each table is dropped and created again, so
-- that loading this file gives an empty database; each statement ends with ";" at a line end.
-- mellevex/db/fields.conf describes the columns by their column IDs.

-- The studies (STUDYTBL): dates as YYYYMMDD, times as HHMMSS, MAINST the study's status.
DROP TABLE IF EXISTS studies;
CREATE TABLE studies (
	STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
	PATID VARCHAR(64),
	PATNAME VARCHAR(64),
	STDATE CHAR(8),
	STTIME CHAR(6),
	MAINST INT
);
