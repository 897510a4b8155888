#!/bin/bash
# Build step run by Maven (generate-sources): takes the classes out of the AARs, unpacks the
# view pager indicator's apklib, makes R.java and the resource apk with aapt, and builds
# libdecrypt.so with gcc.
# Arguments: project dir, build dir, framework-res.apk, java home.
set -e
base="$1"; target="$2"; framework="$3"; jhome="$4"
main="$base/src/main"
mkdir -p "$target/classes" "$target/test-libs" "$target/tmp" "$target/vpi" "$target/native" \
    "$target/generated-sources/r"

# AAR classes: the support library goes with the app, androidx.test with the tests.
for aar in "$target"/libs/*.aar; do
    case "$(basename "$aar")" in
        androidx.*) out="$target/test-libs" ;;
        *) out="$target/classes" ;;
    esac
    if unzip -l "$aar" classes.jar > /dev/null 2>&1; then
        unzip -p "$aar" classes.jar > "$target/tmp/classes.jar"
        unzip -qo "$target/tmp/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
done

# apklib: res and the sources of the indicator that the app uses.
unzip -qo "$target"/libs/*.apklib 'res/*' 'src/*/PageIndicator.java' 'src/*/UnderlinePageIndicator.java' \
    -d "$target/vpi"

# R for the app and the indicator's package, and the resource apk holding the assets.
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    --extra-packages com.viewpagerindicator \
    -M "$main/AndroidManifest.xml" -S "$main/res" -S "$target/vpi/res" -A "$main/assets" \
    -I "$framework" -F "$target/resources.ap_"

# Native library for com.selvaren.gvutil.DecryptJNI.
gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$target/native/libdecrypt.so" "$main/c/decrypt.c"
