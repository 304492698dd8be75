#!/usr/bin/env bash
# Puts the classes of the AARs that maven-dependency-plugin copied to target/aars/{main,test} on the
# class paths (target/classes, target/test-classes), then runs aapt once over the app's and the main
# AARs' resources: R.java for every package into target/generated-sources/r and the resource apk
# that Robolectric loads (target/gpstracker.ap_).
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aars/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      rm -rf "$dir/jar" && unzip -qo "$jar" -d "$dir/jar"
      # Each AAR keeps its own Kotlin module file, so that none overwrites another.
      for m in "$dir"/jar/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$dir/jar/META-INF/$name-$(basename "$jar" .jar).kotlin_module"; done
      cp -r "$dir/jar/." "$out/"
    done
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      # aapt v1 does not read <id name="x"/>.
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ $kind = main ]; then
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done

# android:lStar (API 31) is missing from the API 29 framework-res: a one-attribute android package adds it.
lstar=$t/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk" 2>/dev/null

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$fw" -I "$lstar/lstar.apk" -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/gpstracker.ap_ 2>&1 | grep -v -e 'entryCount' -e 'entry count' || true
test -f $t/gpstracker.ap_
