#!/bin/sh
# As root: installs MariaDB when it is missing, starts it, and loads the cosmos schema with its user.
set -e
command -v mariadbd >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server; }
mariadb -e "SELECT 1" >/dev/null 2>&1 || service mariadb start
mariadb < src/main/resources/cosmos.sql
mariadb -e "CREATE USER IF NOT EXISTS cosmos@localhost IDENTIFIED BY 'cosmos'; GRANT ALL ON cosmos.* TO cosmos@localhost"
