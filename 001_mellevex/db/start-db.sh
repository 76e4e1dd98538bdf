#!/usr/bin/env bash
# Starts MariaDB on this machine when it is not running, creates the databases and the user that
# the settings name (mellevex for runs, mellevex_test for the tests, mellevex_testb for the
# neighbour server they start), and loads the schema and the sample data into the run database.
# Run as root (or a user that may start MariaDB).
set -e
cd "$(dirname "$0")/.."
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS mellevex;
CREATE DATABASE IF NOT EXISTS mellevex_test;
CREATE DATABASE IF NOT EXISTS mellevex_testb;
CREATE USER IF NOT EXISTS 'mellevex'@'localhost' IDENTIFIED BY 'mellevex';
GRANT ALL ON mellevex.* TO 'mellevex'@'localhost';
GRANT ALL ON mellevex_test.* TO 'mellevex'@'localhost';
GRANT ALL ON mellevex_testb.* TO 'mellevex'@'localhost';
SQL
cat src/main/resources/mellevex/db/schema.sql src/test/resources/db/data.sql | mysql mellevex
