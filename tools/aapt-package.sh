#!/usr/bin/env bash
# Run by exec-maven-plugin (generate-sources): tools/aapt-package.sh <basedir> <build dir>
# 1. unpacks the AARs copied to target/aar; their classes.jar go into target/classes
# 2. aapt: AndroidManifest.xml + src/main/res + AAR res -> target/resources.ap_ (Robolectric
#    binary resources) and R.java of the AAR packages -> target/aapt/gen
# 3. fails if the committed app.most.phone.R has an id that aapt did not assign
set -euo pipefail
base=$1; build=$2
framework=/usr/share/android-framework-res/framework-res.apk   # Debian android-framework-res (API 29)
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
out=$build/aapt
rm -rf "$out"; mkdir -p "$out/manifest" "$out/gen" "$out/lib-res" "$build/classes"

for aar in "$build"/aar/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
done
# target/classes is on every compile and test class path and, unlike a system-scoped or
# install-file dependency, need not exist when Maven resolves dependencies (before any plugin runs).
for lib in core core-ktx zxing-android-embedded; do
  (cd "$build/classes" && jar xf "$build/aar/$lib/classes.jar")
done

# framework-res.apk is API 29: drop later attributes from the packaged manifest copy
# (aapt: "No resource identifier found for attribute ..." / "String types not allowed").
sed -E 's/[[:space:]]*android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig|foregroundServiceType)="[^"]*"//g' \
  "$base/src/main/AndroidManifest.xml" > "$out/manifest/AndroidManifest.xml"
cp -r "$build/aar/core/res" "$out/lib-res/core"
cp -r "$build/aar/zxing-android-embedded/res" "$out/lib-res/zxing"
sed -i '/<attr name="android:lStar"\/>/d' "$out/lib-res/core/values/values.xml"   # API 31 attr

aapt package -f -m --auto-add-overlay \
  -M "$out/manifest/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$out/lib-res/core" -S "$out/lib-res/zxing" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages androidx.core:com.google.zxing.client.android \
  -J "$out/gen" --output-text-symbols "$out" -F "$build/resources.ap_"

# app.most.phone.R is committed: set aapt's copy aside and check the committed ids.
mv "$out/gen/app/most/phone/R.java" "$out/R.generated.java"
awk '/static final class/ {type=$5} /public static int/ {sub(";","",$6); print "int", type, $4, $6}' \
  "$base/src/main/java/app/most/phone/R.java" | sort > "$out/R.committed.txt"
bad=$(sort "$out/R.txt" | comm -23 "$out/R.committed.txt" -)
[ -z "$bad" ] || { printf 'R.java ids aapt did not assign (fix res/values/public.xml):\n%s\n' "$bad" >&2; exit 1; }
echo "aapt: $(wc -l < "$out/R.committed.txt") committed R ids match; wrote $build/resources.ap_"
