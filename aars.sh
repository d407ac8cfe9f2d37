#!/usr/bin/env bash
# Run by pom.xml: unpacks the AARs in target/aars, their classes into target/classes; aapt makes
# their R classes and the resource apk that Robolectric loads.
set -e
cd target
rm -rf aar r && mkdir -p classes r
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
  [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
  [ -d "$d/res" ] && res+=" -S $d/res"
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# aapt 1 reads neither <id> tags nor android:lStar, unknown to its framework-res.apk.
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values*/*.xml
sed -i 's|"android:lStar"/>|"android_lStar" format="float"/>|' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -J r -F resources.ap_ --extra-packages "${pkgs#:}" $res
javac -nowarn -d classes $(find r -name R.java)
