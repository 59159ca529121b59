#!/bin/sh
# Starts the backend stand-in (index.js: parse-server over PostgreSQL plus the Google OAuth
# stand-in), which replaces the app's hosted Parse backend and Google's OAuth endpoints on this
# machine. Idempotent: installs what is missing (Debian postgresql, npm packages), starts the
# PostgreSQL cluster, creates the role and database, starts node in the background (log in
# server.log, pid in server.pid) and waits until /parse/health answers ok. If the stand-in is
# already up it just returns.
set -e
cd "$(dirname "$0")"
PORT="${PORT:-1337}"
export PORT
HEALTH="http://127.0.0.1:$PORT/parse/health"
DB_USER=kidslauncher
DB_NAME=kidslauncher

healthy() { curl -fsS --max-time 2 "$HEALTH" 2>/dev/null | grep -q '"ok"'; }

if healthy; then
  echo "backend stand-in already running on port $PORT"
  exit 0
fi

SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  $SUDO apt-get update
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y postgresql
fi

PG_VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$PG_VERSION *main "; then
  $SUDO pg_createcluster "$PG_VERSION" main
fi
if ! pg_lsclusters -h | grep -q "^$PG_VERSION *main .*online"; then
  $SUDO pg_ctlcluster "$PG_VERSION" main start
fi
PG_PORT=$(pg_lsclusters -h | awk -v v="$PG_VERSION" '$1 == v && $2 == "main" { print $3 }')
i=0
until pg_isready -q -h 127.0.0.1 -p "$PG_PORT"; do
  i=$((i + 1)); [ $i -lt 30 ] || { echo "PostgreSQL did not start" >&2; exit 1; }
  sleep 1
done

if [ "$(cd / && as_postgres psql -p "$PG_PORT" -tAc "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" != 1 ]; then
  (cd / && as_postgres psql -p "$PG_PORT" -q -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_USER'")
fi
if [ "$(cd / && as_postgres psql -p "$PG_PORT" -tAc "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" != 1 ]; then
  (cd / && as_postgres createdb -p "$PG_PORT" -O "$DB_USER" "$DB_NAME")
fi
export DATABASE_URI="${DATABASE_URI:-postgres://$DB_USER:$DB_USER@127.0.0.1:$PG_PORT/$DB_NAME}"

if [ ! -d node_modules ]; then
  npm ci --no-audit --no-fund
fi

# Start node unless the one from server.pid is still starting up.
if ! { [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; }; then
  nohup node index.js >> server.log 2>&1 &
  echo $! > server.pid
fi

i=0
until healthy; do
  i=$((i + 1))
  if [ $i -ge 60 ] || ! kill -0 "$(cat server.pid)" 2>/dev/null; then
    echo "backend stand-in did not start; see $(pwd)/server.log" >&2
    tail -n 20 server.log >&2
    exit 1
  fi
  sleep 1
done
echo "backend stand-in running on http://127.0.0.1:$PORT (pid $(cat server.pid))"
