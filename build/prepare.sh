#!/bin/bash
# Build step run by the pom (generate-sources): unpacks the support AARs, puts their classes on the
# class paths, runs Debian's aapt to make R and the resource package for Robolectric, and makes the
# host names file and trust store that point the app's https URLs at the stand-in server.
set -e
base="$1"; target="$2"; frameworkres="$3"
cd "$base"
stamp="$target/prepare.stamp"
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build "$target/aars" -newer "$stamp" -print -quit)" ] \
   && [ -d "$target/classes/android/support" ]; then
  exit 0
fi
unpacked="$target/aars/unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resargs=(); packages=()
for scope in main test; do
  dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    if [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ]; then continue; fi
    dir="$unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resargs+=(-S "$dir/res"); fi
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I "$frameworkres" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garvanix.cmromdownloaderadfree
PROPS
# Host names of the app's servers, all pointed at this machine, and a certificate naming them.
mkdir -p "$target/stubs"
names="localhost logs.romhub.example romhub.example download.lineageos.org disqus.com"
echo "127.0.0.1 $names" > "$target/stubs/hosts"
if [ ! -f "$target/stubs/server.p12" ]; then
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done); san=${san%,}
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$target/stubs/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias server -keystore "$target/stubs/server.p12" -storepass changeit -file "$target/stubs/server.cer" >/dev/null 2>&1
  rm -f "$target/stubs/trust.p12"
  keytool -importcert -noprompt -alias server -file "$target/stubs/server.cer" -storetype PKCS12 \
    -keystore "$target/stubs/trust.p12" -storepass changeit >/dev/null 2>&1
fi
touch "$stamp"
