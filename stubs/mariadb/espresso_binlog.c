/*
 * Stand-in for the binlog id functions of LinkedIn's patched MySQL server, as a MariaDB plug-in library.
 *
 * The patched server keeps, per database, a generation and a sequence (the SCN of EspressoSCN) and offers them as
 * SQL functions. GET_BINLOG_GEN_ID/GET_BINLOG_SEQ_ID answer the SCN the next write transaction of the database takes
 * (the node starts replication there; a new generation starts at sequence 1); the SET functions set it, so a slave
 * that sets an event's SCN before applying it records the write under that SCN. Stock MariaDB has none of them; this
 * library adds them as loadable functions (UDFs), and an audit plug-in in the same library moves the sequence: a
 * transaction with INSERT, UPDATE, DELETE, REPLACE or LOAD statements that succeed in an es_* database takes that
 * database's next SCN when it commits (the statement itself under autocommit, else COMMIT), and GET_BINLOG_LAST_ID
 * answers, on the same connection, the SCN its last such transaction took (generation in the high 32 bits).
 * The ids live in the server's memory; they start again at generation 0, sequence 1 when the server restarts.
 * BINLOG_UNDO_TO_POS cannot be done on a stock server: it answers 1 (failure).
 *
 * stubs/mariadb/setup.sh builds and installs it.
 */
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <pthread.h>
#include <mysql.h>
#include <mysql/plugin.h>
#include <mysql/plugin_audit.h>

#define MAX_DB_NAME 256
/* the server's session option bits (sql_priv.h): autocommit off, explicit transaction open */
#define OPTION_NOT_AUTOCOMMIT (1ULL << 19)
#define OPTION_BEGIN (1ULL << 20)

typedef struct db_ids
{
  char name[MAX_DB_NAME];
  long long gen;
  long long seq;
  struct db_ids *next;
} db_ids;

static db_ids *all_ids = NULL;
static pthread_mutex_t ids_lock = PTHREAD_MUTEX_INITIALIZER;

/* the connection's database, the es_* database written in its open transaction and the SCN of its last write
   transaction, kept by the audit plug-in in the connection's thread */
static __thread char thread_db[MAX_DB_NAME];
static __thread char thread_written_db[MAX_DB_NAME];
static __thread long long thread_last_id = -1;

/* the ids of a database; created at generation 0, sequence 1 when first named. Call with ids_lock held. */
static db_ids *find_ids(const char *name, size_t len)
{
  db_ids *ids;
  if (len >= MAX_DB_NAME)
    len = MAX_DB_NAME - 1;
  for (ids = all_ids; ids; ids = ids->next)
    if (strlen(ids->name) == len && !strncmp(ids->name, name, len))
      return ids;
  ids = calloc(1, sizeof(db_ids));
  if (!ids)
    return NULL;
  memcpy(ids->name, name, len);
  ids->seq = 1;
  ids->next = all_ids;
  all_ids = ids;
  return ids;
}

/* whether the query starts with one of the verbs */
static int starts_with(const char *query, unsigned int len, const char **verbs)
{
  int i;
  while (len && (*query == ' ' || *query == '\t' || *query == '\n' || *query == '('))
  {
    query++;
    len--;
  }
  for (i = 0; verbs[i]; i++)
    if (len >= strlen(verbs[i]) && !strncasecmp(query, verbs[i], strlen(verbs[i])))
      return 1;
  return 0;
}

static const char *write_verbs[] = { "INSERT", "UPDATE", "DELETE", "REPLACE", "LOAD", NULL };
static const char *commit_verbs[] = { "COMMIT", NULL };
static const char *rollback_verbs[] = { "ROLLBACK", NULL };

/* the written database's transaction has committed: it takes the database's next SCN */
static void take_scn(void)
{
  db_ids *ids;
  pthread_mutex_lock(&ids_lock);
  ids = find_ids(thread_written_db, strlen(thread_written_db));
  if (ids)
  {
    thread_last_id = (ids->gen << 32) | (ids->seq & 0xffffffffLL);
    ids->seq++;
  }
  pthread_mutex_unlock(&ids_lock);
  thread_written_db[0] = 0;
}

static void audit_notify(MYSQL_THD thd, unsigned int event_class, const void *event)
{
  const struct mysql_event_general *ev = (const struct mysql_event_general *) event;
  const char *query;
  unsigned int query_len;
  size_t len;
  if (event_class == MYSQL_AUDIT_CONNECTION_CLASS)
  {
    /* a new connection on this thread starts with no write of its own */
    thread_last_id = -1;
    thread_written_db[0] = 0;
    return;
  }
  if (ev->event_subclass != MYSQL_AUDIT_GENERAL_STATUS)
    return;
  len = ev->database.length < MAX_DB_NAME ? ev->database.length : MAX_DB_NAME - 1;
  memcpy(thread_db, ev->database.str ? ev->database.str : "", len);
  thread_db[len] = 0;
  query = ev->general_query ? ev->general_query : "";
  query_len = ev->general_query ? ev->general_query_length : 0;
  if (starts_with(query, query_len, rollback_verbs) || (ev->general_error_code && starts_with(query, query_len, commit_verbs)))
  {
    thread_written_db[0] = 0;
    return;
  }
  if (ev->general_error_code)
    return;
  if (!strncmp(thread_db, "es_", 3) && starts_with(query, query_len, write_verbs))
    strcpy(thread_written_db, thread_db);
  if (thread_written_db[0] && (starts_with(query, query_len, commit_verbs)
                               || !thd_test_options(thd, OPTION_NOT_AUTOCOMMIT | OPTION_BEGIN)))
    take_scn();
}

static struct st_mysql_audit audit_descriptor =
{
  MYSQL_AUDIT_INTERFACE_VERSION, NULL, audit_notify, { MYSQL_AUDIT_GENERAL_CLASSMASK | MYSQL_AUDIT_CONNECTION_CLASSMASK }
};

maria_declare_plugin(espresso_binlog)
{
  MYSQL_AUDIT_PLUGIN, &audit_descriptor, "ESPRESSO_BINLOG", "Espresso",
  "Moves the binlog sequence ids of es_* databases on each write",
  PLUGIN_LICENSE_GPL, NULL, NULL, 0x0100, NULL, NULL, "1.0", MariaDB_PLUGIN_MATURITY_STABLE
}
maria_declare_plugin_end;

/* ---- loadable functions ---- */

static my_bool check_args(UDF_ARGS *args, char *message, unsigned int count, const char *usage)
{
  unsigned int i;
  if (args->arg_count != count || args->arg_type[0] != STRING_RESULT)
  {
    strcpy(message, usage);
    return 1;
  }
  for (i = 1; i < count; i++)
    args->arg_type[i] = INT_RESULT;
  return 0;
}

/* runs op on the ids of the database named by the first argument; answers what op answers */
static long long with_ids(UDF_ARGS *args, char *is_null, long long (*op)(db_ids *, UDF_ARGS *))
{
  long long result = 0;
  db_ids *ids;
  if (!args->args[0])
  {
    *is_null = 1;
    return 0;
  }
  pthread_mutex_lock(&ids_lock);
  ids = find_ids(args->args[0], args->lengths[0]);
  if (ids)
    result = op(ids, args);
  else
    *is_null = 1;
  pthread_mutex_unlock(&ids_lock);
  return result;
}

static long long arg_long(UDF_ARGS *args, int i)
{
  return args->args[i] ? *((long long *) args->args[i]) : 0;
}

static long long op_get_gen(db_ids *ids, UDF_ARGS *args) { return ids->gen; }
static long long op_get_seq(db_ids *ids, UDF_ARGS *args) { return ids->seq; }
static long long op_set_gen(db_ids *ids, UDF_ARGS *args) { ids->gen = arg_long(args, 1); ids->seq = 1; return 0; }
static long long op_set_seq(db_ids *ids, UDF_ARGS *args) { ids->seq = arg_long(args, 1); return 0; }
static long long op_set_group(db_ids *ids, UDF_ARGS *args)
{
  ids->gen = arg_long(args, 1);
  ids->seq = arg_long(args, 2);
  return 0;
}

my_bool get_binlog_gen_id_init(UDF_INIT *initid, UDF_ARGS *args, char *message)
{
  return check_args(args, message, 1, "GET_BINLOG_GEN_ID(db)");
}
long long get_binlog_gen_id(UDF_INIT *initid, UDF_ARGS *args, char *is_null, char *error)
{
  return with_ids(args, is_null, op_get_gen);
}

my_bool get_binlog_seq_id_init(UDF_INIT *initid, UDF_ARGS *args, char *message)
{
  return check_args(args, message, 1, "GET_BINLOG_SEQ_ID(db)");
}
long long get_binlog_seq_id(UDF_INIT *initid, UDF_ARGS *args, char *is_null, char *error)
{
  return with_ids(args, is_null, op_get_seq);
}

my_bool set_binlog_gen_id_init(UDF_INIT *initid, UDF_ARGS *args, char *message)
{
  return check_args(args, message, 2, "SET_BINLOG_GEN_ID(db, generation)");
}
long long set_binlog_gen_id(UDF_INIT *initid, UDF_ARGS *args, char *is_null, char *error)
{
  return with_ids(args, is_null, op_set_gen);
}

my_bool set_binlog_seq_id_init(UDF_INIT *initid, UDF_ARGS *args, char *message)
{
  return check_args(args, message, 2, "SET_BINLOG_SEQ_ID(db, sequence)");
}
long long set_binlog_seq_id(UDF_INIT *initid, UDF_ARGS *args, char *is_null, char *error)
{
  return with_ids(args, is_null, op_set_seq);
}

my_bool set_binlog_group_id_init(UDF_INIT *initid, UDF_ARGS *args, char *message)
{
  return check_args(args, message, 3, "SET_BINLOG_GROUP_ID(db, generation, sequence)");
}
long long set_binlog_group_id(UDF_INIT *initid, UDF_ARGS *args, char *is_null, char *error)
{
  return with_ids(args, is_null, op_set_group);
}

/* GET_BINLOG_LAST_ID(waitForSlave, timeoutSec): the SCN of this connection's last write transaction, or else the SCN
   its database took last. There is no semi-synchronous slave here to wait for. */
my_bool get_binlog_last_id_init(UDF_INIT *initid, UDF_ARGS *args, char *message)
{
  if (args->arg_count != 2)
  {
    strcpy(message, "GET_BINLOG_LAST_ID(waitForSlave, timeoutSec)");
    return 1;
  }
  args->arg_type[0] = args->arg_type[1] = INT_RESULT;
  initid->maybe_null = 1;
  return 0;
}
long long get_binlog_last_id(UDF_INIT *initid, UDF_ARGS *args, char *is_null, char *error)
{
  long long result = 0;
  db_ids *ids;
  if (thread_last_id >= 0)
    return thread_last_id;
  if (!thread_db[0])
  {
    *is_null = 1;
    return 0;
  }
  pthread_mutex_lock(&ids_lock);
  ids = find_ids(thread_db, strlen(thread_db));
  if (ids)
    result = (ids->gen << 32) | ((ids->seq - 1) & 0xffffffffLL);
  pthread_mutex_unlock(&ids_lock);
  return result;
}

my_bool binlog_undo_to_pos_init(UDF_INIT *initid, UDF_ARGS *args, char *message)
{
  if (args->arg_count != 3)
  {
    strcpy(message, "BINLOG_UNDO_TO_POS(logName, pos, flag)");
    return 1;
  }
  return 0;
}
long long binlog_undo_to_pos(UDF_INIT *initid, UDF_ARGS *args, char *is_null, char *error)
{
  return 1;
}
