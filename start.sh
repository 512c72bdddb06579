#!/usr/bin/env bash
# Runs the app under Robolectric against the backend stand-in (stubs/standin) and takes the user's
# actions one a line from the file given, or from standard input. See README.md.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Duser.dir=/ \
  -cp "$PWD/target/test-classes:$PWD/target/classes:$(cat target/test.classpath)" io.nold.keychain.KeychainShell "$@"
