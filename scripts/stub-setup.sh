#!/usr/bin/env bash
# Prepares what the app's JVM needs to reach the stand-in servers in stubs/ on this machine: a
# TLS key pair made with keytool (the host names as SAN), a trust store holding its certificate,
# and a hosts file pointing those names at IP. Called by Maven (generate-test-resources).
# Usage: stub-setup.sh TARGET_DIR IP
set -euo pipefail
dir=$1/stub
ip=$2
names=(atos.private-host.example primary.dispatch.example backup-n.dispatch.example
  backup-t.dispatch.example devel.devserver.example atos.taxi-operator.example novitus.printer.example)
mkdir -p "$dir"
if [[ ! -f $dir/server.p12 ]]; then
  san=$(printf 'dns:%s,' "${names[@]}")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example \
    -ext "SAN=${san%,}" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
  keytool -importcert -alias stub -file "$dir/server.crt" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt
fi
printf "$ip %s\n" "${names[@]}" > "$dir/hosts"
