#!/usr/bin/env bash
# Run by Maven (pom.xml) after copy-dependencies: unpacks each AAR and puts its classes.jar on the class path
# (test AARs in target/aar/test-classes, which surefire adds). Then aapt, over the app's and the libraries'
# resources, writes R for com.elvanor.mht and every library package, and target/resources.ap_, which
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for scope in main test; do
    classes=$([ $scope = main ] && echo classes || echo aar/test-classes)
    mkdir -p $classes
    for aar in aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
        [ ! -f "$dir/classes.jar" ] || (cd $classes && jar xf "$OLDPWD/$dir/classes.jar")
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
# The committed com.elvanor.mht.Manifest stays the app's Manifest class.
rm generated-sources/r/com/elvanor/mht/Manifest.java
