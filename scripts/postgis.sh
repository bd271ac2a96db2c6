#!/usr/bin/env bash
# Installs PostgreSQL and PostGIS from Debian's packages where missing, starts the local cluster where it is down,
# sets the postgres password and creates the dataserver database.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1; then
  apt-get update -q
  apt-get install -y -q postgresql postgresql-postgis
fi
version=$(ls /etc/postgresql | sort -n | tail -n 1)
pg_ctlcluster --skip-systemctl-redirect "$version" main status >/dev/null 2>&1 \
  || pg_ctlcluster --skip-systemctl-redirect "$version" main start
runuser -u postgres -- psql -q -c "ALTER USER postgres PASSWORD 'postgres'"
runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'dataserver'" | grep -q 1 \
  || runuser -u postgres -- createdb dataserver
