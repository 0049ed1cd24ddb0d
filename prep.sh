#!/bin/bash
# Run by the build (generate-sources). Unpacks the AARs that Maven copied to target/aars (classes into target/classes,
# res for aapt), lays target/src (links to the sources in the build: src/main/java less the left-out list given as
# arguments, and the library stand-ins in stubs/ less stubs/server), then Debian's aapt makes R for the app and each
# library package, and the resource APK that Robolectric reads through test_config.properties. SmartRefreshLayout,
# built for the old support library, is rewritten to androidx names by build/Jetify.java.
set -e
cd "$(dirname "$0")"
rm -rf target/aar target/gen target/src; mkdir -p target/aar target/gen target/src target/classes target/test-classes/com/android/tools
S=""; P=""
for f in target/aars/*.aar; do n=$(basename "$f" .aar); d=target/aar/$n; mkdir -p "$d"
  (cd "$d" && unzip -q -o "../../aars/$n.aar" 'res/*' AndroidManifest.xml classes.jar 2>/dev/null || true)
  if [ -f "$d/classes.jar" ] && unzip -l "$d/classes.jar" | grep -q 'com/scwang/smart'; then
    java -cp "target/tools/*" build/Jetify.java "$d/classes.jar" "$d/jetified.jar" && mv "$d/jetified.jar" "$d/classes.jar"
  fi
  [ -f "$d/classes.jar" ] && (cd target/classes && unzip -q -o "../aar/$n/classes.jar" -x 'META-INF/*' >/dev/null 2>&1; unzip -q -o "../aar/$n/classes.jar" 'META-INF/*.kotlin_module' >/dev/null 2>&1 || true)
  if [ -d "$d/res" ]; then
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    S="$S -S $d/res"
  fi
  P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
(cd src/main/java && find . -name '*.kt' -o -name '*.java') | sed 's#^\./##' | while read -r f; do
  case " $* " in *" $f "*) continue;; esac
  mkdir -p "target/src/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "target/src/$f"
done
[ -d stubs ] && (cd stubs && find . -path ./server -prune -o \( -name '*.kt' -o -name '*.java' \) -print) | sed 's#^\./##' | while read -r f; do
  mkdir -p "target/src/$(dirname "$f")"; ln -s "$PWD/stubs/$f" "target/src/$f"
done
aapt package -f -m -J target/gen -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages "${P#:}:com.galmedex.base" -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galmedex.mtlabel\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
