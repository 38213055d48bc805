#!/usr/bin/env bash
# The app's start (README): builds it, then runs MainActivity on Robolectric with the family server stand-in.
# Steps come from standard input: tap TEXT | type LABEL = TEXT | wait SECONDS | back.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null >&2
exec java -Xmx2g --add-opens=java.base/java.io=ALL-UNNAMED -Djava.security.properties=stubs/keystore/java.security -Drobolectric.usePreinstrumentedJars=false -Drobolectric.conscryptMode=OFF \
  -Djdk.net.hosts.file=stubs/server/hosts -Dfamilyserver.keystore=target/family-server.p12 \
  -Djavax.net.ssl.trustStore=target/family-server.p12 -Djavax.net.ssl.trustStorePassword=family-server \
  -Djavax.net.ssl.trustStoreType=PKCS12 "$@" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ru.velsaren.app.start.AppStart
