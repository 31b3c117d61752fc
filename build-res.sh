#!/bin/bash
# Unpacks the AARs into the class path, makes R (aapt), the resource table, BuildConfig and Robolectric's test config.
set -e
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r
res=(); pkgs=(one.phobos.omnichan.pro)
for a in $T/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d"; done
for d in $T/aar/*/; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes; fi
  for j in "$d"libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d $T/classes; fi; done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
for p in one.phobos.omnichan one.phobos.omnichan.pro; do
  d=$T/generated-sources/r/${p//.//}; mkdir -p $d
  printf 'package %s;\n\npublic final class BuildConfig {\n    public static final String APPLICATION_ID = "one.phobos.omnichan";\n    public static final String FLAVOR = "pro";\n    public static final boolean DEBUG = true;\n}\n' $p > $d/BuildConfig.java
done
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=one.phobos.omnichan
P
