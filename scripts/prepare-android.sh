#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and target/aar-test, and compiles the app's
# and the libraries' resources with aapt into R.java and a resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/assets $T/classes $T/test-classes $T/generated-sources/r $T/android
unzip_jar() { unzip -qqo "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
res_args=() pkgs=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar) out=$T/classes
  case "$aar" in $T/aar-test/*) [ -f "$T/aar/$name.aar" ] && continue; out=$T/test-classes ;; esac
  d=$T/aar-x/$name
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip_jar "$d/classes.jar" $out
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip_jar "$j" $out; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  [ "$out" = $T/classes ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/android/resources.ap_
