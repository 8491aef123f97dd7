#!/usr/bin/env bash
# Test SMB server for the SMB streaming test (app.smb): Debian's samba (smbd) on loopback, sharing a
# temporary folder as [media] to one user with a random password.
# Usage: build-support/samba-test-server.sh start|stop
# State, smb.conf, the shared folder and samba-test.properties (port, share, user, password, dir) live in
# $SAMBA_TEST_DIR (default /tmp/samba-test-server), which SmbStreamServerTest reads.
# Port 445, or the first free one of 4450-4459 if 445 is busy. smbd runs as root (installs samba if missing).
set -euo pipefail
DIR=${SAMBA_TEST_DIR:-/tmp/samba-test-server}
SMBD=/usr/sbin/smbd

running() { [ -f "$DIR/smbd.pid" ] && kill -0 "$(cat "$DIR/smbd.pid")" 2>/dev/null; }
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start() {
  if running; then echo "samba test server already running ($DIR)"; return; fi
  if [ ! -x "$SMBD" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
  fi
  rm -rf "$DIR"
  mkdir -p "$DIR"/{share,private,lock,state,cache,run,ncalrpc}
  local port user password
  for port in 445 4450 4451 4452 4453 4454 4455 4456 4457 4458 4459; do
    listening "$port" || break
  done
  user=$(id -un)
  password=$(od -An -tx1 -N8 /dev/urandom | tr -d ' \n')
  cat > "$DIR/smb.conf" <<EOF
[global]
  server role = standalone server
  smb ports = $port
  interfaces = 127.0.0.1
  bind interfaces only = yes
  disable netbios = yes
  server min protocol = SMB2_02
  map to guest = never
  passdb backend = tdbsam:$DIR/private/passdb.tdb
  private dir = $DIR/private
  lock directory = $DIR/lock
  state directory = $DIR/state
  cache directory = $DIR/cache
  pid directory = $DIR/run
  ncalrpc dir = $DIR/ncalrpc
  log file = $DIR/smbd.log
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
[media]
  path = $DIR/share
  read only = yes
EOF
  printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$DIR/smb.conf" -a -s "$user" >/dev/null
  "$SMBD" --foreground -s "$DIR/smb.conf" </dev/null >>"$DIR/smbd.out" 2>&1 &
  echo $! > "$DIR/smbd.pid"
  for _ in $(seq 100); do
    listening "$port" && break
    running || { cat "$DIR/smbd.out" "$DIR/smbd.log" >&2 2>/dev/null; echo "smbd failed to start" >&2; exit 1; }
    sleep 0.1
  done
  listening "$port" || { echo "smbd does not listen on $port" >&2; exit 1; }
  printf 'port=%s\nshare=media\nuser=%s\npassword=%s\ndir=%s\n' "$port" "$user" "$password" "$DIR/share" \
    > "$DIR/samba-test.properties"
  echo "samba test server on 127.0.0.1:$port (share media, $DIR)"
}

stop() {
  rm -f "$DIR/samba-test.properties"
  if running; then
    local pid pids
    pid=$(cat "$DIR/smbd.pid")
    pids="$pid $(pgrep -P "$pid" | tr '\n' ' ' || true)"
    kill $pids 2>/dev/null || true
    for _ in $(seq 100); do kill -0 $pids 2>/dev/null || break; sleep 0.1; done
  fi
  rm -rf "$DIR"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
