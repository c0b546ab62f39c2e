#!/bin/sh
# Starts the web-service stand-in (src/main/java/stubs/web/WebServer.java), which answers on
# 127.0.0.1 as musicbrainz.org, the Jamendo hosts and the Melrobex hosts from data/catalogue.txt.
# The program reaches it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
#
# Usage: start.sh [PORT] [-f]
#   PORT  port to listen on; 0 or none picks a free one. The port is printed once the server listens.
#   -f    stay in the foreground (log on the terminal). Otherwise the server runs in the background,
#         logging each request to $WEBSERVER_LOG (default ./webserver.log) and writing its process
#         id to $WEBSERVER_PID (default ./webserver.pid); stop it with: kill $(cat webserver.pid)
# Runs from source with the JDK's source launcher (JDK 22+), so nothing needs building.
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-0}
[ "$port" = -f ] && { port=0; set -- 0 -f; }
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
set -- "$JAVA_HOME/bin/java" "$here/src/main/java/stubs/web/WebServer.java" "$port" "$here/data" "$2"
if [ "$5" = -f ]; then
  exec "$1" "$2" "$3" "$4"
fi
log=${WEBSERVER_LOG:-webserver.log}
: > "$log"
nohup "$1" "$2" "$3" "$4" > "$log" 2>&1 &
echo $! > "${WEBSERVER_PID:-webserver.pid}"
for i in $(seq 300); do
  p=$(sed -n 's/^PORT //p' "$log")
  [ -n "$p" ] && { echo "$p"; exit 0; }
  kill -0 $! 2>/dev/null || break
  sleep 0.1
done
echo "web-service stand-in did not start, see $log" >&2
exit 1
