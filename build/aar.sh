#!/bin/bash
# Puts each AAR's classes on the class path and compiles its res/ with the app's into R and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res) pkgs=()
for aar in target/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$aar")")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    if [[ $aar == */spectrum-* ]]; then
      java --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED \
        --add-exports java.base/jdk.internal.org.objectweb.asm.commons=ALL-UNNAMED build/Remap.java "$j" target/classes
    else (cd target/classes && jar xf "../../$j"); fi
  done
  [ -n "$(ls "$d"/res 2>/dev/null)" ] && res+=(-S "$d"/res)
  pkgs+=("$(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
