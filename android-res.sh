#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes into target/classes, fixes the copies of
# their res that Debian's aapt v1 rejects, makes R.java and the resources APK that Robolectric loads, and
# makes the TLS keys that the stand-ins of stubs/ serve (the test JVM trusts target/stub-tls/trust.p12).
set -euo pipefail
t=target
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/aapt" "$t/classes" "$t/generated-sources/aapt"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # unzip exits 11 when a jar holds none of the left-out names
    unzip -qo "$jar" -d "$t/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null || [ $? = 11 ]
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e '/android:lStar/d' -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 knows the API-29 attributes only: its copy of the manifest leaves out the microphone service type (API 30).
sed 's/android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$t/pampa.ap_"

tls="$t/stub-tls"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  k() { keytool -storepass changeit -keypass changeit -noprompt "$@"; }
  k -genkeypair -alias ca -keyalg RSA -dname CN=stub-ca -ext bc:c -validity 3650 -keystore "$tls/ca.p12"
  k -genkeypair -alias server -keyalg RSA -dname CN=stub -validity 3650 -keystore "$tls/server.p12"
  k -exportcert -rfc -alias ca -keystore "$tls/ca.p12" > "$tls/ca.pem"
  k -certreq -alias server -keystore "$tls/server.p12" | k -gencert -rfc -alias ca -keystore "$tls/ca.p12" \
    -ext san=dns:backend.example,dns:social-backend.example,dns:panel.station.example,dns:radio.station.example,dns:radio.example,dns:itunes.apple.com \
    -ext eku=serverAuth -validity 3650 > "$tls/server.pem"
  k -importcert -alias ca -file "$tls/ca.pem" -keystore "$tls/server.p12"
  k -importcert -alias server -file "$tls/server.pem" -keystore "$tls/server.p12"
  k -importcert -alias ca -file "$tls/ca.pem" -keystore "$tls/trust.p12"
fi
