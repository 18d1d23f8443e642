#!/bin/sh
# Unpacks the aar dependencies into the classes folder and makes R and the resource package
# with Debian's aapt; writes the file by which Robolectric finds them. Run by the pom.
set -e
base=$1; out=$2
un=$out/aar-unpacked
rm -rf "$un" "$out/generated-sources/r"
mkdir -p "$un" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=""; pkgs=""
for a in "$out"/aars/*.aar; do
  d=$un/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out/classes"
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$(echo "${pkgs#:}" | tr ':' '\n' | sort -u | paste -sd:)"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quasarel.android.localwifispeedtesterpro
EOP
