#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aar) and packages the app's resources with Debian's aapt.
#  - each AAR's classes.jar goes into target/classes (main and test class path, as Maven puts no AAR there);
#  - src/main/res with the AARs' res/ is linked against framework-res.apk into target/resources.apk,
#    which Robolectric loads (src/test/resources/com/android/tools/test_config.properties);
#  - R.java is written for the AARs' packages and com.vallerex; the two R.java files of src/main stay.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/r-all $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/r-all $T/generated-sources/r
res_args=() pkgs=com.vallerex
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -F $T/resources.apk -J $T/r-all
( cd $T/r-all && find . -name R.java ! -path ./com/lanlelia/emz/R.java ! -path ./com/lanlelia/plugin/nfc_reader/R.java \
    -exec cp --parents {} ../generated-sources/r/ \; )
