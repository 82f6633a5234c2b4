#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Maven puts no AAR on a class path and has no
# resource step, so this unpacks each AAR's classes into target/classes and links the AARs' and
# the app's resources with aapt2, giving the app's resources the ids of the tracked R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/lstar $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/lstar/res/values $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

libs=() pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  rm -f $T/classes/META-INF/MANIFEST.MF
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o $T/flat/$n.zip; libs+=(-R $T/flat/$n.zip); fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip

# androidx.core names android:lStar (API 31), which Debian's API 29 framework-res lacks.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/attrs.xml
aapt2 compile --dir $T/lstar/res -o $T/flat/lstar.zip
aapt2 link --manifest $T/lstar/AndroidManifest.xml -o $T/lstar.apk $T/flat/lstar.zip

# "type/name id" for each int field of an R.java
ids() {
  awk 'match($0, /class [a-z]+ /) { t = substr($0, RSTART + 6, RLENGTH - 7) }
       match($0, / int [A-Za-z0-9_]+ ?= ?0x[0-9a-fA-F]+/) {
         s = substr($0, RSTART + 5, RLENGTH - 5); gsub(/ /, "", s); split(s, p, "="); print t "/" p[1], p[2] }' "$1"
}
R=src/main/java/com/quanenex/app/R.java
ids $R | awk '{ n = $1; if (n ~ /^style\//) gsub(/_/, ".", n); print "com.quanenex.app:" n " = " $2 }' > $T/stable-ids.txt

aapt2 link -I $FW -I $T/lstar.apk --manifest src/main/AndroidManifest.xml --stable-ids $T/stable-ids.txt \
  --auto-add-overlay --no-version-vectors --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" -R $T/flat/app.zip -A src/main/assets \
  -o $T/resources.ap_

# The tracked R.java is the one compiled: every resource it names must have kept its id.
gen=$T/generated-sources/r/com/quanenex/app/R.java
ids $gen > $T/linked-ids.txt
ids $R | awk 'FNR == NR { id[$1] = $2; next } ($1 in id) && id[$1] != $2 { print "R.java id differs: " $1 " " $2 " linked as " id[$1]; bad = 1 } END { exit bad }' \
  $T/linked-ids.txt -
rm $gen

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quanenex.app
PROPS
