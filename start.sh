#!/usr/bin/env bash
# The app's start (README): builds it, then runs MainActivity on Robolectric with the family server stand-in.
# Steps come from standard input (README). While a family server serves on 127.0.0.1:443, this start is a
# second phone of that family: it uses the build there and leaves target/ as it is.
set -e
cd "$(dirname "$0")"
if (: < /dev/tcp/127.0.0.1/443) 2> /dev/null; then
  echo "A family server serves on 127.0.0.1:443: this start is another phone and uses the build in target/." >&2
else
  mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null >&2
fi
exec java -Xmx2g --add-opens=java.base/java.io=ALL-UNNAMED -Djava.security.properties=stubs/keystore/java.security -Drobolectric.usePreinstrumentedJars=false -Drobolectric.conscryptMode=OFF \
  -Djdk.net.hosts.file=stubs/server/hosts -Dfamilyserver.keystore=target/family-server.p12 \
  -Djavax.net.ssl.trustStore=target/family-server.p12 -Djavax.net.ssl.trustStorePassword=family-server \
  -Djavax.net.ssl.trustStoreType=PKCS12 "$@" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ru.velsaren.app.start.AppStart
