#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each AAR's classes into target/classes, and has Debian's
# aapt make the resource apk (with the assets) and every R class, for the app and each AAR alike.
set -e
cd "$(dirname "$0")"
res=(-S src/main/res)
pkgs=
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# aapt (v1) reads neither aapt2's <id/> shorthand nor API 30's android:lStar attribute.
sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' target/aar/*/res/values/values.xml
rm -rf target/r && mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J target/r -F target/res.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
