#!/bin/sh
# Android resources for the Robolectric-only build; exec-maven-plugin runs this in generate-sources,
# after maven-dependency-plugin has copied every AAR dependency to target/aar.
#  - unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (compile + test classpath)
#  - links app + library resources with aapt (v1) into target/resources.ap_, every app resource
#    pinned to the id in the committed R.java
#  - compiles the library R classes (androidx.appcompat.R, ...) into target/classes
#  - writes com/android/tools/test_config.properties, which points Robolectric at the above
#  - writes and compiles BuildConfig (BASE = $1, the API base URL)
set -eu
BASE=$1
T=target
R_JAVA=src/main/java/asia/systemx/team/R.java
rm -rf $T/aar-x $T/r-gen $T/public-res
mkdir -p $T/aar-x $T/r-gen $T/public-res/values $T/classes $T/test-classes/com/android/tools
RES= PKGS=
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  # A library whose R.txt lists resources gets an R class in its own package.
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done

# aapt v1 does not know aapt2's <id name=".."/> shorthand ...
sed -i 's/<id name=/<item type="id" name=/' $T/aar-x/*/res/values/values.xml
# ... and API 29's framework-res has no android:lStar (API 31). Declare a local float attr instead:
# androidx.core.R.styleable keeps its ColorStateListItem_android_lStar field, which core reads.
sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $T/aar-x/core-*/res/values/values.xml

# public.xml from R.java: a field "NAME = 0x7f..;" in class TYPE pins TYPE/NAME to that id.
# R.java writes '.' as '_'; only style names have dots here. Every name must exist in src/main/res.
awk 'BEGIN { print "<resources>" }
  /static final class/ { type = $5 }
  /public static int / { name = $4; id = $6; sub(/;/, "", id); if (type == "style") gsub(/_/, ".", name)
                         printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id }
  END { print "</resources>" }' $R_JAVA > $T/public-res/values/public.xml

# --custom-package/--extra-packages: R.java only for the libraries, never for asia.systemx.team.
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/public-res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/r-gen -m --custom-package androidx.core --extra-packages "${PKGS#:}"
mkdir -p $T/r-gen/asia/systemx/team
cat > $T/r-gen/asia/systemx/team/BuildConfig.java <<EOF
package asia.systemx.team;

public final class BuildConfig {
    private BuildConfig() {}
    public static final String BASE = "$BASE";
}
EOF
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-gen -name R.java -o -name BuildConfig.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
