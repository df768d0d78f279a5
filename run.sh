#!/usr/bin/env bash
# bash run.sh shell         the device shell: the app on the Robolectric host, commands on standard input
# bash run.sh peer [PORT]   the desktop peer stand-in on 127.0.0.1:PORT (8765 if none)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
cp="target/test-classes:target/classes:$(cat target/classpath.txt):target/aar/androidx.test.monitor/classes.jar"
case "${1:-}" in
  shell) exec java -Drobolectric.usePreinstrumentedJars=false -Djava.awt.headless=true -cp "$cp" shell.DeviceShellKt ;;
  peer) shift; exec java -Djava.awt.headless=true -cp "$cp" desktop.DesktopPeerKt "$@" ;;
  *) echo "usage: bash run.sh shell | bash run.sh peer [PORT]" >&2; exit 2 ;;
esac
