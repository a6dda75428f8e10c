#!/usr/bin/env bash
# What the Android Gradle plugin would do for this Maven build, run by Maven before compiling:
# fetch Cordova's Java framework and cordova.js from npm, unpack the AARs that Maven copied
# into target/aar, and make R and the resource package (target/elearning.ap_) with aapt.
# Usage: bash android.sh CORDOVA_VERSION FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
cordova_version=$1
framework_res=$2
T=target

# Cordova (npm package cordova-android): its framework/src is a source folder of the build
if [ ! -d $T/cordova/package/framework/src ]; then
    mkdir -p $T/cordova
    (cd $T/cordova && npm pack --silent "cordova-android@$cordova_version" >/dev/null \
        && tar xzf "cordova-android-$cordova_version.tgz")
fi

# Each AAR unpacked beside itself; its classes on the class path (androidx.test's for the tests only)
res_dirs=()
packages=()
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    [ -f "$dir/classes.jar" ] || continue
    case $(basename "$dir") in
        androidx.test*) unzip -q -o "$dir/classes.jar" -d $T/test-classes ;;
        *) unzip -q -o "$dir/classes.jar" -d $T/classes ;;
    esac
    # an R for each library whose classes read their own
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if grep -aq "${package//.//}/R\\$" <(unzip -p "$dir/classes.jar"); then
        packages+=("$package")
    fi
done

# The page's assets with cordova.js beside index.html
rm -rf $T/assets
mkdir -p $T/assets
cp -r src/main/assets/. $T/assets/
cp $T/cordova/package/bin/templates/project/assets/www/cordova.js $T/assets/www/

rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A $T/assets -I "$framework_res" -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/elearning.ap_
# aapt writes a Manifest class for the declared permission; the project keeps its own
find $T/generated-sources/r -name Manifest.java -delete
