#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (there is no Gradle here): unpacks the AARs
# that dependency:copy-dependencies put in target/aar and target/test-aar onto the class paths,
# packages the app's, Capacitor's and the libraries' resources and assets with Debian's aapt into
# target/resources.ap_, and writes each library's R class to target/generated-sources/r.
# Its argument is Capacitor's src/main folder (the pom's ${capacitor}).
set -eu
t=target
cap=$1
r=$t/generated-sources/r
rm -rf $t/aar-x $r
mkdir -p $r $t/aar-x
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows ids in values files only as <item type="id">
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
for aar in $t/test-aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "$d"
    unzip -qo "$d/classes.jar" -d $t/test-classes
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A $cap/assets -A src/main/assets -I $t/android-aapt.jar -J $r --extra-packages "$pkgs" \
    -F $t/resources.ap_
# The project's own copies of these two R classes are the ones compiled
rm $r/com/veldalor/erp/R.java $r/androidx/viewpager/R.java
