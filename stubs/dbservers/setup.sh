#!/usr/bin/env bash
# Stand-in for the outside database servers of the data-source jobs: MariaDB and PostgreSQL on localhost,
# each with database garmedor_test (user garmedor, password garmedor) holding a small cardholders table,
# and unixODBC with the SQLite, MariaDB and PostgreSQL drivers. The ODBC setup goes to its own folder
# /tmp/garmedor-odbc (odbcinst.ini, odbc.ini with DSNs garmedor_sqlite, garmedor_mariadb, garmedor_pgsql,
# and people.db for the SQLite DSN); point ODBCSYSINI at it (the tests run with it set). Nothing else is
# changed globally. Run as root (Debian; no systemd needed); safe to run again. Returns once both servers
# take connections.
set -euo pipefail
ODBC=/tmp/garmedor-odbc

need=()
for p in mariadb-server postgresql unixodbc libsqliteodbc odbc-mariadb odbc-postgresql sqlite3; do
    dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

mysqladmin ping >/dev/null 2>&1 || service mariadb start >/dev/null
pg_lsclusters -h | grep -q online || service postgresql start >/dev/null
for i in $(seq 60); do
    mysqladmin ping >/dev/null 2>&1 && pg_isready -q -h 127.0.0.1 && break
    [ "$i" = 60 ] && { echo "dbservers: MariaDB or PostgreSQL not up after 30 s" >&2; exit 1; }
    sleep 0.5
done

rows="('E1001','Amelia','Hart','Security','Active','2024-01-15','2027-01-15'),
 ('E1002','James','Okafor','Facilities','Active','2024-03-01','2027-03-01'),
 ('E1003','Priya','Nair','Reception','Suspended','2023-06-10','2026-06-10')"
cols="EmployeeID VARCHAR(20) PRIMARY KEY, FirstName VARCHAR(60), LastName VARCHAR(60), Department VARCHAR(60),
 Status VARCHAR(20), IssueDate VARCHAR(10), ExpiryDate VARCHAR(10)"

mysql <<SQL
CREATE DATABASE IF NOT EXISTS garmedor_test;
CREATE USER IF NOT EXISTS 'garmedor'@'%' IDENTIFIED BY 'garmedor';
CREATE USER IF NOT EXISTS 'garmedor'@'localhost' IDENTIFIED BY 'garmedor';
GRANT ALL ON garmedor_test.* TO 'garmedor'@'%';
GRANT ALL ON garmedor_test.* TO 'garmedor'@'localhost';
USE garmedor_test;
DROP TABLE IF EXISTS cardholders;
CREATE TABLE cardholders ($cols, Photo LONGBLOB);
INSERT INTO cardholders (EmployeeID, FirstName, LastName, Department, Status, IssueDate, ExpiryDate) VALUES $rows;
SQL

pg() { (cd / && runuser -u postgres -- psql -qtA -v ON_ERROR_STOP=1 -c "$1"); }
[ "$(pg "SELECT 1 FROM pg_roles WHERE rolname='garmedor'")" = 1 ] || pg "CREATE ROLE garmedor LOGIN PASSWORD 'garmedor'"
[ "$(pg "SELECT 1 FROM pg_database WHERE datname='garmedor_test'")" = 1 ] || pg "CREATE DATABASE garmedor_test OWNER garmedor"
PGOPTIONS=--client-min-messages=warning PGPASSWORD=garmedor psql -q -h 127.0.0.1 -U garmedor -d garmedor_test -v ON_ERROR_STOP=1 <<SQL
DROP TABLE IF EXISTS cardholders;
CREATE TABLE cardholders ($cols, Photo BYTEA);
INSERT INTO cardholders (EmployeeID, FirstName, LastName, Department, Status, IssueDate, ExpiryDate) VALUES $rows;
SQL

mkdir -p "$ODBC"
rm -f "$ODBC/people.db"
sqlite3 "$ODBC/people.db" "CREATE TABLE cardholders ($cols, Photo BLOB); INSERT INTO cardholders
 (EmployeeID, FirstName, LastName, Department, Status, IssueDate, ExpiryDate) VALUES $rows;"
lib() { dpkg -L "$1" | grep "/$2\$" | head -1; }
cat > "$ODBC/odbcinst.ini" <<INI
[SQLite3]
Description=SQLite3 ODBC Driver
Driver=$(lib libsqliteodbc libsqlite3odbc.so)

[MariaDB Unicode]
Description=MariaDB Connector/ODBC
Driver=$(lib odbc-mariadb libmaodbc.so)

[PostgreSQL Unicode]
Description=PostgreSQL ODBC driver (Unicode)
Driver=$(lib odbc-postgresql psqlodbcw.so)
INI
cat > "$ODBC/odbc.ini" <<INI
[garmedor_sqlite]
Driver=SQLite3
Database=$ODBC/people.db

[garmedor_mariadb]
Driver=MariaDB Unicode
Server=127.0.0.1
Port=3306
Database=garmedor_test
User=garmedor
Password=garmedor

[garmedor_pgsql]
Driver=PostgreSQL Unicode
Servername=127.0.0.1
Port=5432
Database=garmedor_test
Username=garmedor
Password=garmedor
INI
echo "dbservers: MariaDB 127.0.0.1:3306 and PostgreSQL 127.0.0.1:5432 ready; ODBCSYSINI=$ODBC"
