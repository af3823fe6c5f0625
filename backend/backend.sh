#!/usr/bin/env bash
# The backend: Parse Server (config.json, cloud/main.js) on a throwaway PostgreSQL cluster with
# PostGIS, new at each start, on 127.0.0.1 only.
#   install  Debian's and npm's packages that the build, the tests and the server need
#   start    starts PostgreSQL and Parse Server, and waits for its health check
#   stop     ends what start started
#   test     install, start, runs all the tests, stop
#   app      install, start, brings up the app's launcher screen (see the README), stop
set -euo pipefail
cd "$(dirname "$0")"
SELF=$PWD/backend.sh
DATA=$PWD/.data
PG=/tmp/bradevex-pg-$(echo "$PWD" | md5sum | cut -c1-8)
PGBIN=/usr/lib/postgresql/15/bin
HEALTH=http://127.0.0.1:1337/parse/health

healthy() { curl -sf "$HEALTH" >/dev/null 2>&1; }

case "${1:-}" in
install)
  if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] ||
     [ ! -f /usr/share/postgresql/15/extension/postgis.control ] || [ ! -x $PGBIN/initdb ]; then
    apt-get update -qq
    apt-get install -y -qq -o DPkg::Lock::Timeout=300 aapt android-framework-res postgresql-15 postgresql-15-postgis-3 curl
  fi
  [ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --no-audit --no-fund
  ;;
start)
  healthy && exit 0
  mkdir -p "$DATA"
  rm -rf "$PG" files pushes.log && mkdir -p "$PG/data" "$PG/run" && chown -R postgres "$PG"
  (cd / && runuser -u postgres -- $PGBIN/initdb -D "$PG/data" -U postgres -A trust >/dev/null)
  runuser -u postgres -- $PGBIN/pg_ctl -D "$PG/data" -l "$PG/log" -w \
    -o "-p 5433 -k $PG/run -c listen_addresses=127.0.0.1" start >/dev/null
  psql -q -h 127.0.0.1 -p 5433 -U postgres -c "CREATE ROLE bradevex LOGIN PASSWORD 'bradevex'" \
    -c "CREATE DATABASE bradevex OWNER bradevex"
  psql -q -h 127.0.0.1 -p 5433 -U postgres -d bradevex -c "CREATE EXTENSION postgis"
  nohup node node_modules/parse-server/bin/parse-server config.json > "$DATA/parse.log" 2>&1 &
  echo $! > "$DATA/parse.pid"
  for _ in $(seq 60); do healthy && exit 0; sleep 1; done
  echo "Parse Server did not start: see $DATA/parse.log" >&2; exit 1
  ;;
stop)
  if [ -f "$DATA/parse.pid" ]; then kill "$(cat "$DATA/parse.pid")" 2>/dev/null || true; rm -f "$DATA/parse.pid"; fi
  if [ -f "$PG/data/postmaster.pid" ]; then runuser -u postgres -- $PGBIN/pg_ctl -D "$PG/data" -m fast -w stop >/dev/null; fi
  ;;
test|app)
  "$SELF" install
  "$SELF" start
  trap '"$SELF" stop' EXIT
  cd ..
  if [ "$1" = test ]; then mvn -B test; else mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false; fi
  ;;
*)
  echo "usage: $0 install|start|stop|test|app" >&2; exit 2
  ;;
esac
