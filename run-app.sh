#!/usr/bin/env bash
# Starts the API server stand-in, launches the app under Robolectric (AppLauncher), prints what
# the server received, then stops the server.
set -euo pipefail
cd "$(dirname "$0")"
port=18443
mvn -B -q test-compile
rm -f target/api-received.txt
java stubs/apiserver/ApiServer.java "$port" target/api-server.p12 target/api-received.txt &
server=$!
trap 'kill "$server"' EXIT
for _ in $(seq 50); do
  (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.2
done
mvn -B -q surefire:test -Dtest=AppLauncher
echo "== the API server received =="
cat target/api-received.txt
