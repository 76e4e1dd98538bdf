-- The small data set that tests and tries load after the schema.
INSERT INTO studies (STYIUID, PATID, PATNAME, STDATE, STTIME, MAINST) VALUES
	('1.2.840.1.1', 'P1', 'Doe^Jane', '20240105', '083000', 80),
	('1.2.840.1.2', 'P1', 'Doe^Jane', '20240612', '171500', 100),
	('1.2.840.1.3', 'P2', 'Roe^Richard', '20240613', '221000', -5),
	('1.2.840.1.4', 'P3', 'Poe^Edgar', NULL, NULL, 0);
