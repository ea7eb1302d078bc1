#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar (classes into
# target/classes), has Debian's aapt make R and the resource APK that Robolectric reads, and makes
# the stub feed server's certificate, trust store and hosts file (target/feeds).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/aar-res $t/generated-sources/r $t/feeds
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d $t/classes 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$extra" -F $t/resources.ap_

# The feed server's self-signed certificate for both feed hosts, and the settings that point
# those hosts at 127.0.0.1 (read through surefire's argLine and the start).
f=$t/feeds
if [ ! -f $f/truststore.p12 ]; then
  keytool -genkeypair -alias feeds -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
    -ext SAN=dns:api.service.example,dns:api.roads.example -keystore $f/server.p12 -storetype PKCS12 \
    -storepass strassen -keypass strassen
  keytool -exportcert -alias feeds -keystore $f/server.p12 -storepass strassen -file $f/server.cer
  keytool -importcert -noprompt -alias feeds -file $f/server.cer -keystore $f/truststore.p12 \
    -storetype PKCS12 -storepass strassen
fi
echo "127.0.0.1 api.service.example api.roads.example" > $f/hosts
