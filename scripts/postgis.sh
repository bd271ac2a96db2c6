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
# Connections over 127.0.0.1 check the password, as the module's pools expect.
hba=$(runuser -u postgres -- psql -tAc "SHOW hba_file")
if grep -qE '^host\s+all\s+all\s+127\.0\.0\.1/32\s+trust' "$hba"; then
  sed -i -E 's#^(host\s+all\s+all\s+127\.0\.0\.1/32\s+)trust#\1scram-sha-256#' "$hba"
  runuser -u postgres -- psql -q -c "SELECT pg_reload_conf()" >/dev/null
fi
