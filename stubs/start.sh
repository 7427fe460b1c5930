#!/usr/bin/env bash
# Starts the program against the stand-ins in stubs/: the remote service stand-in (stubs.service.ServiceStub, with
# its push server) on 127.0.0.1:$SERVICE_PORT, then Application under Xvfb with "/debug 127.0.0.1:$SERVICE_PORT" and
# the flags given here (/desktop, /u user, /p pass, /noreset, /uninstall, ...). Builds first if needed.
#   SERVICE_PORT (8090), ACCOUNTS (stubs/accounts.txt), and HOME as usual.
set -u
cd "$(dirname "$0")/.."
SERVICE_PORT=${SERVICE_PORT:-8090}
ACCOUNTS=${ACCOUNTS:-stubs/accounts.txt}
[ -d target/classes/com ] || mvn -B -q --no-transfer-progress -DskipTests package
[ -f target/cp.txt ] || mvn -B -q --no-transfer-progress dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
if ! (exec 3<>/dev/tcp/127.0.0.1/$SERVICE_PORT) 2>/dev/null; then
  java -cp "$CP" stubs.service.ServiceStub "$SERVICE_PORT" "$ACCOUNTS" > target/service-stand-in.log 2>&1 &
  SERVICE_PID=$!
  trap 'kill $SERVICE_PID 2>/dev/null' EXIT
  sleep 1
fi
xvfb-run -a java ${JAVA_OPTS:-} -cp "$CP" com.elrador.app.Application /debug "127.0.0.1:$SERVICE_PORT" "$@"
