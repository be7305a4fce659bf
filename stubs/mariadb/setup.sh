#!/bin/bash
# Sets MariaDB up for the storage node on this machine (run as root): installs and starts the server, builds and
# installs the stand-in of the patched server's binlog id functions (espresso_binlog.c), creates the table the tools
# read and the espresso/espresso account with the rights the node uses.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v mariadbd >/dev/null || [ ! -f /usr/include/mariadb/server/mysql/plugin_audit.h ] || ! command -v gcc >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server libmariadbd-dev gcc >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null
fi

plugin_dir=$(mariadb -N -e 'SELECT @@plugin_dir')
# built beside and moved in: a running server may have the old library mapped
gcc -shared -fPIC -O2 -DMYSQL_DYNAMIC_PLUGIN -I/usr/include/mariadb/server -o "$plugin_dir/espresso_binlog.so.new" \
  "$here/espresso_binlog.c"
mv -f "$plugin_dir/espresso_binlog.so.new" "$plugin_dir/espresso_binlog.so"

mariadb <<'SQL'
UNINSTALL SONAME IF EXISTS 'espresso_binlog';
DROP FUNCTION IF EXISTS get_binlog_gen_id;
DROP FUNCTION IF EXISTS get_binlog_seq_id;
DROP FUNCTION IF EXISTS set_binlog_gen_id;
DROP FUNCTION IF EXISTS set_binlog_seq_id;
DROP FUNCTION IF EXISTS set_binlog_group_id;
DROP FUNCTION IF EXISTS get_binlog_last_id;
DROP FUNCTION IF EXISTS binlog_undo_to_pos;
INSTALL SONAME 'espresso_binlog';
CREATE FUNCTION get_binlog_gen_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION get_binlog_seq_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION set_binlog_gen_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION set_binlog_seq_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION set_binlog_group_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION get_binlog_last_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION binlog_undo_to_pos RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE TABLE IF NOT EXISTS mysql.binlog_group_coord (
  db VARCHAR(64) NOT NULL PRIMARY KEY, group_id BIGINT NOT NULL, log_num INT NOT NULL, pos BIGINT NOT NULL);
CREATE USER IF NOT EXISTS 'espresso'@'localhost' IDENTIFIED BY 'espresso';
CREATE USER IF NOT EXISTS 'espresso'@'127.0.0.1' IDENTIFIED BY 'espresso';
GRANT ALL ON `es\_%`.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT ALL ON `esi\_%`.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT ALL ON `AuditDB`.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT SELECT ON mysql.binlog_group_coord TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT FILE, BINLOG ADMIN, PROCESS, RELOAD ON *.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
SQL
echo "MariaDB is set up for Espresso (binlog id functions in $plugin_dir/espresso_binlog.so)"
