#!/usr/bin/env bash
# Serves the NIS domain $1 on this machine for the tests: builds its maps under /var/yp/$1 with
# makedbm from the files in map-data/ (one map a file, named after the map: "key<TAB>value" lines)
# and a map group.byname of $2 generated groups g1..g$2, then starts rpcbind and ypserv unless
# they already answer on 127.0.0.1. Needs root and the packages of .ci/setup-nis.
set -euo pipefail
domain=$1
groups=$2
here=$(cd "$(dirname "$0")" && pwd)

mkdir -p "/var/yp/$domain"
for f in "$here"/map-data/*; do
  /usr/lib/yp/makedbm -i "$f" -m localhost "$f" "/var/yp/$domain/$(basename "$f")"
done
for i in $(seq "$groups"); do
  printf 'g%d\tg%d:*:%d:member%d,other%d\n' "$i" "$i" $((5000 + i)) "$i" "$i"
done | /usr/lib/yp/makedbm -m localhost - "/var/yp/$domain/group.byname"

# answers a call to its null procedure on 127.0.0.1
answers() { rpcinfo -u 127.0.0.1 "$1" >/dev/null 2>&1; }
if ! answers portmapper; then
  mkdir -p /run/rpcbind
  rpcbind
fi
if ! answers ypserv; then
  /usr/sbin/ypserv
fi
for i in $(seq 50); do
  answers ypserv && exit 0
  sleep 0.1
done
echo "ypserv does not answer on 127.0.0.1" >&2
exit 1
