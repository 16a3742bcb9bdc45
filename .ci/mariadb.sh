#!/usr/bin/env bash
# Installs (when missing) and starts a local MariaDB server for the MySQL storage tests, listening
# on 127.0.0.1 only, and creates the database and user that the tests' config.yml names:
# database rayzwardrobe, user rayzwardrobe, password rayzwardrobe. Run as root; safe to run again.
set -euo pipefail
export PATH="/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH"
export DEBIAN_FRONTEND=noninteractive

LOG=/var/log/rayzwardrobe-mariadb.log

# Read by the server on every start, whoever starts it (the package's own start included).
mkdir -p /etc/mysql/mariadb.conf.d
cat > /etc/mysql/mariadb.conf.d/99-rayzwardrobe.cnf <<'CNF'
[mysqld]
bind-address = 127.0.0.1
[mysqld_safe]
# No syslog daemon here: the server's own log goes to /var/lib/mysql/<host>.err instead.
skip-syslog
CNF

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    echo "mariadb.sh: installing mariadb-server"
    apt-get update
    apt-get install -y mariadb-server mariadb-client
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
        mariadb-install-db --user=mysql --datadir=/var/lib/mysql >>"$LOG" 2>&1
    fi
    if command -v mariadbd-safe >/dev/null 2>&1; then
        safe=mariadbd-safe
    else
        safe=mysqld_safe
    fi
    echo "mariadb.sh: starting the server ($safe, log in $LOG)"
    setsid "$safe" --user=mysql --bind-address=127.0.0.1 </dev/null >>"$LOG" 2>&1 &
    for _ in $(seq 1 60); do
        if mariadb-admin ping --silent >/dev/null 2>&1; then
            break
        fi
        sleep 1
    done
    if ! mariadb-admin ping --silent >/dev/null 2>&1; then
        echo "mariadb.sh: the server did not answer within 60 s" >&2
        tail -n 30 "$LOG" /var/lib/mysql/*.err >&2 || true
        exit 1
    fi
fi

mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS rayzwardrobe;
CREATE USER IF NOT EXISTS 'rayzwardrobe'@'127.0.0.1' IDENTIFIED BY 'rayzwardrobe';
CREATE USER IF NOT EXISTS 'rayzwardrobe'@'localhost' IDENTIFIED BY 'rayzwardrobe';
ALTER USER 'rayzwardrobe'@'127.0.0.1' IDENTIFIED BY 'rayzwardrobe';
ALTER USER 'rayzwardrobe'@'localhost' IDENTIFIED BY 'rayzwardrobe';
GRANT ALL PRIVILEGES ON rayzwardrobe.* TO 'rayzwardrobe'@'127.0.0.1';
GRANT ALL PRIVILEGES ON rayzwardrobe.* TO 'rayzwardrobe'@'localhost';
SQL

echo "mariadb.sh: MariaDB ready on 127.0.0.1:3306 (database rayzwardrobe, user rayzwardrobe)"
