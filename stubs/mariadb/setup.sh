#!/bin/bash
# Sets MariaDB up for the storage node on this machine (run as root): installs and starts the server, builds and
# installs the stand-in of the patched server's binlog id functions (espresso_binlog.c), creates the table the tools
# read and the espresso/espresso account with the rights the node uses.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v mariadbd >/dev/null || [ ! -f /usr/include/mariadb/server/mysql/plugin_audit.h ] || ! command -v gcc >/dev/null \
   || ! command -v mariabackup >/dev/null || ! command -v pv >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-backup pv libmariadbd-dev gcc >/dev/null
fi

# binary log in row format (the node's replication and DumpBinlog read it); a running server without it is restarted
cat > /etc/mysql/mariadb.conf.d/70-espresso-binlog.cnf <<'CNF'
[mysqld]
server_id     = 1
log_bin       = mysql-bin
binlog_format = ROW
CNF
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null
elif [ "$(mariadb -N -e 'SELECT @@log_bin')" != 1 ]; then
  service mariadb restart >/dev/null
fi

# the node reads the server's port from my.cnf beside the pid file or at /etc/my.cnf (Debian keeps it in /etc/mysql)
[ -e /etc/my.cnf ] || ln -s /etc/mysql/my.cnf /etc/my.cnf

plugin_dir=$(mariadb -N -e 'SELECT @@plugin_dir')
# built beside and moved in: a running server may have the old library mapped. The server keeps the library it has
# loaded for as long as a function or the plug-in uses it (a busy plug-in is only uninstalled when its connections
# end), so a changed library is taken up by restarting the server, which loads the registered ones afresh.
gcc -shared -fPIC -O2 -DMYSQL_DYNAMIC_PLUGIN -I/usr/include/mariadb/server -o "$plugin_dir/espresso_binlog.so.new" \
  "$here/espresso_binlog.c"
if cmp -s "$plugin_dir/espresso_binlog.so.new" "$plugin_dir/espresso_binlog.so"; then
  rm -f "$plugin_dir/espresso_binlog.so.new"
else
  mv -f "$plugin_dir/espresso_binlog.so.new" "$plugin_dir/espresso_binlog.so"
  if [ -n "$(mariadb -N -e "SELECT dl FROM mysql.func WHERE dl = 'espresso_binlog.so' UNION SELECT dl FROM mysql.plugin WHERE dl = 'espresso_binlog.so'")" ]; then
    service mariadb restart >/dev/null
  fi
fi
if [ -z "$(mariadb -N -e "SELECT 1 FROM information_schema.plugins WHERE PLUGIN_NAME = 'ESPRESSO_BINLOG'")" ]; then
  mariadb -e "INSTALL SONAME 'espresso_binlog'"
fi

mariadb <<'SQL'
CREATE FUNCTION IF NOT EXISTS get_binlog_gen_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION IF NOT EXISTS get_binlog_seq_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION IF NOT EXISTS set_binlog_gen_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION IF NOT EXISTS set_binlog_seq_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION IF NOT EXISTS set_binlog_group_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION IF NOT EXISTS get_binlog_last_id RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE FUNCTION IF NOT EXISTS binlog_undo_to_pos RETURNS INTEGER SONAME 'espresso_binlog.so';
CREATE TABLE IF NOT EXISTS mysql.binlog_group_coord (
  db VARCHAR(64) NOT NULL PRIMARY KEY, group_id BIGINT NOT NULL, log_num INT NOT NULL, pos BIGINT NOT NULL);
CREATE USER IF NOT EXISTS 'espresso'@'localhost' IDENTIFIED BY 'espresso';
CREATE USER IF NOT EXISTS 'espresso'@'127.0.0.1' IDENTIFIED BY 'espresso';
GRANT ALL ON `es\_%`.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT ALL ON `esi\_%`.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT ALL ON `AuditDB`.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT SELECT ON mysql.binlog_group_coord TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
GRANT FILE, BINLOG ADMIN, BINLOG MONITOR, REPLICATION SLAVE, PROCESS, RELOAD ON *.* TO 'espresso'@'localhost', 'espresso'@'127.0.0.1';
SQL

# the stand-in of LinkedIn's xtrabackup-wrapper (over mariabackup), where the node's MySQL backups and restores run it
install -m 755 "$here/xtrabackup-wrapper" /usr/bin/xtrabackup-wrapper

echo "MariaDB is set up for Espresso (binlog id functions in $plugin_dir/espresso_binlog.so)"
