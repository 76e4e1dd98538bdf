-- The small data set that tests and tries load after the schema.

-- This server (hub, database only) below the top server, with two child servers and a server below
-- site1; a sibling server below top; a modality.
INSERT INTO devices (ID, TYPE, HOST, HOSTNAME, AE, PROTOCOL, PARENT, DBONLY, MULTICLUSTER, SCHEDULER) VALUES
	('hub', 'S', '127.0.0.1', 'localhost', 'HUB', 'N', 'top', 'Y', 'N', 'N'),
	('top', 'P', '127.0.0.1', 'top.localhost', 'TOP', 'S', NULL, 'N', 'N', 'N'),
	('site1', 'C', '127.0.0.1', 'site1.localhost', 'SITE1', 'N', 'hub', 'N', 'N', 'N'),
	('site2', 'C', '127.0.0.1', 'site2.localhost', 'SITE2', 'S', 'hub', 'N', 'N', 'N'),
	('site3', 'R', '127.0.0.1', 'site3.localhost', 'SITE3', 'N', 'site1', 'N', 'N', 'N'),
	('sib', 'R', '127.0.0.1', 'sib.localhost', 'SIB', 'N', 'top', 'N', 'N', 'N'),
	('ct1', 'D', '127.0.0.1', NULL, 'CT1', NULL, NULL, 'N', 'N', 'N');

INSERT INTO studies (STYIUID, ORDERNUM) VALUES
	('1.2.3.1', NULL),
	('1.2.3.2', 'ORD2');
INSERT INTO studies (STYIUID, PATID, PNAME, STDATE, STTIME, MAINST) VALUES
	('1.2.840.1.1', 'P1', 'Doe^Jane', '20240105', '083000', 80),
	('1.2.840.1.2', 'P1', 'Doe^Jane', '20240612', '171500', 100),
	('1.2.840.1.3', 'P2', 'Roe^Richard', '20240613', '221000', -5),
	('1.2.840.1.4', 'P3', 'Poe^Edgar', NULL, NULL, 0);

-- The worklist's state of the studies (images, changed after they were read) and a shortcut of a study.
UPDATE studies SET NUMIMG = 12, CHANGED = '1' WHERE STYIUID = '1.2.840.1.1';
UPDATE studies SET NUMIMG = 30, CHANGED = '2' WHERE STYIUID = '1.2.840.1.2';
INSERT INTO studies (STYIUID, PATID, PNAME, STDATE, STTIME, MAINST, SRCSTUDY, NUMIMG) VALUES
	('1.2.999.1', 'P2', 'Roe^Richard', '20240613', '221000', 0, '1.2.840.1.3', 5);

-- The users of stubs/realm.properties in one group; their saved lists are in users/ beside this file.
INSERT INTO Groups (ID) VALUES ('radiology');
INSERT INTO users (ID, AGROUP) VALUES ('admin', 'radiology'), ('user', 'radiology');

-- The objects of a study: two images in its data folder.
INSERT INTO objects (STYIUID, FNAME, SOPCLUID) VALUES
	('1.2.840.1.1', 'im1.dcm', '1.2.840.10008.5.1.4.1.1.2'),
	('1.2.840.1.1', 'im2.dcm', '1.2.840.10008.5.1.4.1.1.2');
