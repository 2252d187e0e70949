#!/usr/bin/env bash
# Starts what the app talks to here, on this machine only: Debian's mosquitto on 127.0.0.1:1883, taking
# the app's user name and password (emqx / public), and the geocoder stand-in on 127.0.0.1:8089.
# A service that already answers is left as it is.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run=${TMPDIR:-/tmp}/welllid-services
mkdir -p "$run"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! up 1883; then
  mosquitto_passwd -c -b "$run/passwd" emqx public
  printf 'listener 1883 127.0.0.1\nallow_anonymous false\npassword_file %s\nuser root\n' "$run/passwd" > "$run/mosquitto.conf"
  mosquitto -d -c "$run/mosquitto.conf"
fi
if ! up 8089; then
  nohup python3 "$here/geocoder/geocoder.py" 8089 > "$run/geocoder.log" 2>&1 &
fi
for _ in $(seq 50); do
  if up 1883 && up 8089; then exit 0; fi
  sleep 0.2
done
echo "services.sh: the broker or the geocoder did not start (see $run)" >&2
exit 1
