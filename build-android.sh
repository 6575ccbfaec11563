#!/usr/bin/env bash
# Run by Maven in generate-sources: Capacitor from npm, AARs unpacked, R.java and resources by aapt.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*/*.aar; do
  dir=target/aar/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=target/classes
  if [[ $aar == target/aar/test/* ]]; then
    out=target/test-classes
  elif [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/> element
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
  mkdir -p "$out"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
  -J target/generated-sources/r --extra-packages "$packages" -F target/resources.ap_
