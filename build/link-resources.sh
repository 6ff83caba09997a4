#!/usr/bin/env bash
# Links src/main/res with the AARs' res (copied to target/aars by Maven) into target/resources.ap_
# with Debian's aapt, unpacks the AARs' classes into target/classes and writes the libraries' R
# classes to target/generated-sources/r. The app's own R is the committed one: public.xml fixes its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
args=() packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither the <id name=""/> shorthand nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
    args+=(-S "$d/res")
  fi
done
# aapt 1 does not know android:dataExtractionRules (API 31): it links a copy without it.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${args[@]}" \
  -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$extra"
rm $T/generated-sources/r/com/zentatec/mobileprint/R.java
# androidx.core reads this index; with android:lStar gone, its app-namespace twin stands in.
core=$T/generated-sources/r/androidx/core/R.java
lstar=$(sed -n 's/.*int ColorStateListItem_lStar = \([0-9]*\);/\1/p' "$core")
sed -i "s/\(public static final int ColorStateListItem_lStar = \)/public static final int ColorStateListItem_android_lStar = $lstar;\n    \1/" "$core"
