#!/usr/bin/env bash
# Test set-up for the backend stand-in (stubs/): a key pair whose certificate names every host the
# app calls, a truststore holding that certificate, and a hosts file that points those hosts (and
# this machine's own name) at 127.0.0.1. Args: folder password. Skipped when the files exist.
set -euo pipefail
dir=$1 pw=$2
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && [ -f "$dir/hosts" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.cer"
hosts="www.app-backend.example api.notifyme.example notify-service.example www.sync-host.example www.service.example feedback.example localhost"
san=$(printf 'dns:%s,' $hosts)ip:127.0.0.1
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pw" -keypass "$pw" -noprompt
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass "$pw" -file "$dir/server.cer"
keytool -importcert -alias server -file "$dir/server.cer" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass "$pw" -noprompt
{ for h in $hosts "$(hostname)"; do echo "127.0.0.1 $h"; done; } > "$dir/hosts"
