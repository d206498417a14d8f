#!/bin/bash
# Called by the build (generate-sources): unpacks each AAR that Maven copied to target/aars, puts
# its classes on the class path (target/classes for the app's, target/test-classes for the
# tests'), then links the app's resources over the AARs' ones with aapt, which writes R.
set -e
T=${1:-target}
RES=
PKGS=
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack() {
    for a in "$T"/aars/$1/*.aar; do
        [ -f "$a" ] || continue
        d=$T/aar/$(basename "$a" .aar)
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$T/$2" -x 'META-INF/*'; fi
        done
        [ "$1" = main ] || continue
        if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    done
}
unpack main classes
unpack test test-classes
# The app's res comes first so that its values win over the AARs' (the cropper has app_name too).
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PKGS#:}"
