#!/bin/bash
# Sets MariaDB up for the storage node on this machine (run as root): installs and starts the server, builds and
# installs the stand-in of the patched server's binlog id functions (espresso_binlog.c), creates the table the tools
# read, the deployment's accounts (espresso, rplespresso) with the rights the node and the MySQL tools use, and a second
# server on port 3307.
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
SQL

# the stand-in of LinkedIn's xtrabackup-wrapper (over mariabackup), where the node's MySQL backups and restores run it
install -m 755 "$here/xtrabackup-wrapper" /usr/bin/xtrabackup-wrapper

# the deployment's accounts, at localhost and 127.0.0.1, with every password the code logs in with (MariaDB tries
# them in turn; a slave's replication thread only the first two, so rplespresso's replication passwords lead) and the
# rights their statements need (slave status and control, SET GLOBAL server_id, binlogs, the es_* databases)
espresso_accounts() {
  local user host db pw auth
  for user in espresso rplespresso; do
    if [ $user = espresso ]; then
      pw=(espresso password_placeholder '<db-password>' PASSWORD_PLACEHOLDER '<password>')
    else
      pw=('<password>' password_placeholder PASSWORD_PLACEHOLDER '<mysql-password>' espresso)
    fi
    printf -v auth " OR mysql_native_password USING PASSWORD('%s')" "${pw[@]}"
    for host in localhost 127.0.0.1; do
      echo "CREATE USER IF NOT EXISTS '$user'@'$host';"
      echo "ALTER USER '$user'@'$host' IDENTIFIED VIA ${auth# OR };"
      for db in '`es\_%`' '`esi\_%`' AuditDB; do echo "GRANT ALL ON $db.* TO '$user'@'$host';"; done
      echo "GRANT SELECT ON mysql.binlog_group_coord TO '$user'@'$host';"
      echo "GRANT FILE, BINLOG ADMIN, BINLOG MONITOR, REPLICATION SLAVE, PROCESS, RELOAD, SLAVE MONITOR,
        REPLICATION SLAVE ADMIN, REPLICATION MASTER ADMIN ON *.* TO '$user'@'$host';"
    done
  done
}
espresso_accounts | mariadb

# a second MariaDB on port 3307, the slave side of the MySQL replication tools: its own data directory, server_id 2,
# row binlog, the binlog id functions and table of the first and the same accounts. Its my.cnf lies beside its pid
# file, where a node on it finds its server's port (port=).
second=/var/lib/mysql-3307
mkdir -p $second && chown mysql:mysql $second
cat > $second/my.cnf <<CNF
[mysqld]
port=3307
socket=$second/mysqld.sock
pid-file=$second/mysqld.pid
datadir=$second/data
log-error=$second/error.log
user=mysql
bind-address=127.0.0.1
character-set-server=utf8mb4
collation-server=utf8mb4_general_ci
server_id=2
log_bin=mysql-bin
binlog_format=ROW
[client]
port=3307
socket=$second/mysqld.sock
CNF
second_sql() { mariadb --defaults-file=$second/my.cnf "$@"; }
second_up() { mariadb-admin --defaults-file=$second/my.cnf ping >/dev/null 2>&1; }
[ -d $second/data/mysql ] || mariadb-install-db --defaults-file=$second/my.cnf --skip-test-db >/dev/null
# started again when the binlog id library is newer than the running server
if second_up && [ "$plugin_dir/espresso_binlog.so" -nt $second/mysqld.pid ]; then
  mariadb-admin --defaults-file=$second/my.cnf shutdown
fi
if ! second_up; then
  setsid mariadbd-safe --defaults-file=$second/my.cnf >/dev/null 2>&1 < /dev/null &
  for i in $(seq 60); do second_up && break; sleep 1; done
fi
if [ -z "$(second_sql -N -e "SELECT 1 FROM information_schema.plugins WHERE PLUGIN_NAME = 'ESPRESSO_BINLOG'")" ]; then
  second_sql -e "INSTALL SONAME 'espresso_binlog'"
fi
mariadb -N -e "SELECT CONCAT('CREATE FUNCTION IF NOT EXISTS ', name, ' RETURNS INTEGER SONAME ''', dl, ''';')
  FROM mysql.func WHERE dl = 'espresso_binlog.so'" | second_sql
mariadb-dump --no-data --skip-add-drop-table --skip-comments mysql binlog_group_coord \
  | sed 's/^CREATE TABLE/CREATE TABLE IF NOT EXISTS/' | second_sql mysql
espresso_accounts | second_sql

echo "MariaDB is set up for Espresso (binlog id functions in $plugin_dir/espresso_binlog.so; servers on 3306 and 3307)"
