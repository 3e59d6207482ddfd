#!/usr/bin/env bash
# Installs PostgreSQL 15 and PostGIS 3 from Debian's packages where they are missing, starts the
# cluster and creates the role, database and postgis extension that application.yml names.
# Safe to run twice. Needs root.
set -euo pipefail

DB_NAME=${DB_NAME:-makesample}
DB_USERNAME=${DB_USERNAME:-makesample}
DB_PASSWORD=${DB_PASSWORD:-makesample}

if ! dpkg -s postgresql postgresql-15-postgis-3 >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-15-postgis-3 >/dev/null
fi

pg_lsclusters -h | grep -q '^15 \+main ' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 \+main .* online' || pg_ctlcluster 15 main start

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }

as_postgres -v user="$DB_USERNAME" -v password="$DB_PASSWORD" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SQL
as_postgres -v db="$DB_NAME" -v user="$DB_USERNAME" <<'SQL'
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
as_postgres -d "$DB_NAME" -c 'CREATE EXTENSION IF NOT EXISTS postgis'
echo "PostgreSQL with PostGIS is ready: database $DB_NAME, role $DB_USERNAME on localhost:5432"
