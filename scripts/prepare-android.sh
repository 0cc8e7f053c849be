#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR's classes into target/classes, makes the
# R classes and the resource APK with aapt, writes Robolectric's test_config.properties and makes
# the self-signed certificate of the stand-in server in stubs/ (for every host in stubs/hosts).
set -euo pipefail
base=$1
target=$2
address=${3:-127.0.0.1}
sed "s/^127\.0\.0\.1 /$address /" "$base/stubs/hosts" > "$target/hosts"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/aar-res"
res_args=()
packages=agate.topaz.account.topazaccountsdk:id.agate.account.sdk
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=agate.topaz.hub.topazhubsdk
PROPS
if [ ! -f "$target/stubs.jks" ]; then
  san=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
  keytool -genkeypair -keystore "$target/stubs-server.jks" -storepass changeit -keypass changeit \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -keystore "$target/stubs-server.jks" -storepass changeit -alias stubs -file "$target/stubs.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$target/stubs.jks" -storepass changeit -alias stubs -file "$target/stubs.cer" >/dev/null 2>&1
fi
