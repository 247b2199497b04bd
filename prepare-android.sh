#!/usr/bin/env bash
# What a Gradle Android build would do before javac, run by Maven in generate-sources: puts each
# AAR's classes on the class path, links the resources with Debian's aapt (R for the libraries
# whose code reads its own R, the resource APK for Robolectric) and tells Robolectric where they lie.
set -euo pipefail
cd "$(dirname "$0")"
out=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar-res"
unpack() { # AAR, folder that its classes go to
  local name; name=$(basename "$1" .aar)
  rm -rf "$out/aar-res/$name" && mkdir -p "$out/aar-res/$name"
  unzip -qo "$1" classes.jar 'res/*' -d "$out/aar-res/$name" 2>/dev/null || true
  unzip -qo "$out/aar-res/$name/classes.jar" -d "$2"
}
for aar in "$out"/aars/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/test-aars/*.aar; do unpack "$aar" "$out/test-classes"; done
# play-services-basement's classes read their own R at run time: it is made with its resources.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$out/aar-res/play-services-basement-18.4.0/res" -A src/main/assets -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages com.google.android.gms.common
# The code's own R.java, with the same ids, is the one that counts.
rm -f "$out/generated-sources/r/com/selnotro/app/R.java"
here=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_resource_apk=$here/$out/resources.ap_
android_custom_package=com.selnotro.app
PROPS
# The release that the stand-in release server (stubs/) offers: this package at a higher build,
# made with the same aapt and signed with a key that the host also gives the installed app.
release=$out/release
mkdir -p "$release/unsigned"
[ -f "$release/signer.p12" ] || keytool -genkeypair -keystore "$release/signer.p12" -storetype PKCS12 -storepass iron-release \
  -alias iron -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=IRON release stand-in" >/dev/null 2>&1
cat > "$release/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.selnotro.app"
    android:versionCode="100" android:versionName="1.0.2">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
    <application android:label="IRON Fitness" />
</manifest>
XML
aapt package -f -M "$release/AndroidManifest.xml" -I "$framework" -F "$release/IRON-Fitness-v1.0.2.apk"
# An unsigned copy, which the phone must refuse.
cp "$release/IRON-Fitness-v1.0.2.apk" "$release/unsigned/IRON-Fitness-v1.0.2.apk"
jarsigner -keystore "$release/signer.p12" -storepass iron-release -sigalg SHA256withRSA -digestalg SHA-256 \
  "$release/IRON-Fitness-v1.0.2.apk" iron >/dev/null
