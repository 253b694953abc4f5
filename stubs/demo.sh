#!/usr/bin/env bash
# Demo: builds, serves the stand-in resource site (stubs/site.sh) and runs the example host on a
# copy of stubs/server_home. Arguments go to the example (DeltaAgentFunctionality names, or
# verify). DEMO_DIR=<folder of an earlier run> reuses it; AGENT_LOG=INFO shows the agent's log.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mvn -B -q install -DskipTests
dir=${DEMO_DIR:-$(mktemp -d /tmp/delta-demo.XXXX)}
mvn -B -q dependency:build-classpath -pl example -Dmdep.outputFile="$dir/classpath"
[ -d "$dir/server_home" ] || cp -r stubs/server_home "$dir/server_home"
printf '%s\n' handlers=java.util.logging.ConsoleHandler DeltaAgent.level=${AGENT_LOG:-WARNING} \
  'java.util.logging.SimpleFormatter.format=%1$tT %3$s %4$s: %5$s%6$s%n' >"$dir/logging.properties"
if [ -f "$dir/site/product.manifest" ]; then
  python3 -m http.server --bind 127.0.0.1 --directory "$dir/site" 8765 >"$dir/site.log" 2>&1 &
else
  stubs/site.sh "$dir/site" >"$dir/site.log" 2>&1 &
fi
site=$!
trap 'kill $site 2>/dev/null' EXIT
until (echo >/dev/tcp/127.0.0.1/8765) 2>/dev/null; do
  kill -0 $site 2>/dev/null || { cat "$dir/site.log"; exit 1; }; sleep 0.3
done
echo "Demo folder: $dir (Ctrl-C stops; DEMO_DIR=$dir $0 verify checks its patches)"
java -Dserver.home="$dir/server_home" -Djava.util.logging.config.file="$dir/logging.properties" \
  -cp "example/target/example-1.0.jar:$(cat "$dir/classpath")" com.zoho.delta.example.Main "$@"
