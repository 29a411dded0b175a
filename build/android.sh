#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (run by pom.xml in generate-sources):
# the classes of the .aar libraries, the R classes made by Debian's aapt, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/npm $T/aar-x

# the one file of cordova-hot-code-push-plugin that the app uses
mkdir -p $T/generated-sources/npm/com/nordnetab/chcp/main/utils
cp node_modules/cordova-hot-code-push-plugin/src/android/src/com/nordnetab/chcp/main/utils/VersionHelper.java \
   $T/generated-sources/npm/com/nordnetab/chcp/main/utils/

res=() packages=()
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar); local d=$T/aar-x/$name
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in $T/aar/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done

# the R packages that the app's own code imports (besides its manifest package)
packages+=(com.veldatix.librarycorrectwork com.veldatix.s8seditor com.veldatix.common_component_compileimage
  com.veldatix.common_component_laucher com.veldatix.common_component_clipimage com.veldatix.common_library_share
  com.veldatix.common_library_subpackage com.veldatix.commonlibrary.base com.veldatix.webmodule com.x.patch)
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.veldatix.ebagteacher
PROPS

# JNI stand-ins in stubs/native, built into target/native, which surefire puts on java.library.path:
# libpath (com.welnora.ApkPatch) and libanoahstpub (the stream publisher of live.streampublisher.PushTask)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $T/native/libpath.so stubs/native/path.c
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $T/native/libanoahstpub.so stubs/native/anoahstpub.c

# the JNI library of com.veldatix.lame.SimpleLame over Debian's LAME (libmp3lame-dev), built for this machine's CPU
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/c/veldatix_mp3lame.c -lmp3lame \
  -o $T/native/libveldatix_mp3lame.so
