#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR (classes into classes/, resources into aar/<name>/res) and
# generates R with Debian's aapt from the app's resources plus the AARs' resources.
set -e
base=$(cd .. && pwd)
mkdir -p classes generated-sources/r
res="" pkgs=""
for a in aar/*.aar; do
  n=aar/$(basename "$a" .aar)
  rm -rf "$n"; mkdir -p "$n"; unzip -qo "$a" -d "$n"
  [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d classes
  for j in "$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$n/res" ] && [ -n "$(ls -A "$n/res")" ]; then
    res="$res -S $n/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$n/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "${pkgs#:}"
