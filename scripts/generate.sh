#!/usr/bin/env bash
# generate-sources: unpacks the aars Maven copied into target/aars onto target/classes and runs Debian's aapt
# over the app's, the stand-ins' and every library's resources, writing the R classes and the resource apk
# that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
# classes that stubs/java replaces (plain-Java versions of React Native's JNI-backed data classes and Fresco's memory chunk)
SKIP='com/facebook/react/bridge/(NativeMap|ReadableNativeMap|WritableNativeMap|NativeArray|ReadableNativeArray|WritableNativeArray)(\$.*)?\.class|com/facebook/imagepipeline/memory/NativeMemoryChunk\.class'
unjar() {
    local list
    list=$(unzip -Z1 "$1" | grep -E '\.class$' | grep -vE "^($SKIP)$" || true)
    [ -z "$list" ] || (cd $T/classes && echo "$list" | xargs -d '\n' unzip -qo "$OLDPWD/$1")
}
RES=() PKGS=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$aar" -d "$d"; fi
    [ -f "$d/classes.jar" ] && unjar "$d/classes.jar"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
# Robolectric's own aars (androidx.test) go on the test class path
for aar in $T/test-aars/*.aar; do unzip -p "$aar" classes.jar > $T/test-aar.jar && (cd $T/test-classes && unzip -qo ../test-aar.jar -x 'META-INF/*'); done
unjar node_modules/jpush-react-native/android/libs/jpush-android-2.2.0.jar
for m in node_modules/*/android/src/main/AndroidManifest.xml node_modules/*/android/app/src/main/AndroidManifest.xml; do
    r=$(dirname "$m")/res
    if [ -d "$r" ]; then RES+=(-S "$r"); PKGS+=("$(grep -o 'package="[^"]*"' "$m" | cut -d'"' -f2)"); fi
done
# the app's own library packages that use a generated R (imageprocess, seltavex and dm7 commit theirs)
PKGS+=(com.teldelin.pictureselect com.teldelin.tagusers com.aviary.android.feather.sdk)
[ -d stubs/res ] && RES=(-S stubs/res "${RES[@]}")
# the app's assets and those that jars carry (as the APK packager merges them: AMap's map2d ships its own)
rm -rf $T/assets && mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
[ -d $T/jar-assets/assets ] && cp -r $T/jar-assets/assets/. $T/assets/
ASSETS=(-A $T/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.teldelin
P
# libMp3Recorder.so (the JNI glue of com.teldelin.mp3recorder.LameUtils) for this machine, against Debian's libmp3lame
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
if [ ! -f $T/native/libMp3Recorder.so ] || [ src/main/jni/Mp3Recorder.c -nt $T/native/libMp3Recorder.so ]; then
    gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" src/main/jni/Mp3Recorder.c -lmp3lame -o $T/native/libMp3Recorder.so
fi
