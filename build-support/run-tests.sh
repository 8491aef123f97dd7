#!/usr/bin/env bash
# One entry point for a fresh Debian machine: installs what the build and its tests need beyond the
# JDK and Maven (Debian's aapt v1 and framework-res.apk, unzip, gcc for the player stand-in, samba
# for the SMB streaming test), starts the test SMB server, then runs Maven (default goal: test).
# Usage: bash build-support/run-tests.sh [maven args...]
set -euo pipefail
cd "$(dirname "$0")/.."

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
sudo=""
[ "$(id -u)" -eq 0 ] || sudo="sudo"
need=()
command -v aapt  >/dev/null 2>&1 || need+=(aapt)
[ -f "$FRAMEWORK_RES" ]             || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v gcc   >/dev/null 2>&1 || need+=(gcc)
command -v smbd  >/dev/null 2>&1 || need+=(samba)
command -v ip    >/dev/null 2>&1 || need+=(iproute2)
if [ ${#need[@]} -gt 0 ]; then
  echo "installing: ${need[*]}" >&2
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq "${need[@]}" >/dev/null
fi

# mDNS is advertised and browsed on loopback only: give lo multicast and route multicast there
$sudo ip link set lo multicast on
$sudo ip route replace 224.0.0.0/4 dev lo

# the SMB streaming test reads a real share from this throw-away samba server on loopback
$sudo bash build-support/samba-test-server.sh start
trap '$sudo bash build-support/samba-test-server.sh stop' EXIT

if [ $# -eq 0 ]; then set -- test; fi
mvn -B "$@"
