#!/usr/bin/env bash
# Run by mvn (exec-maven-plugin) before compiling: unpacks the AARs that maven-dependency-plugin copied
# to target/aars into target/classes, links src/main/res with their res dirs through Debian's aapt,
# compiles the libraries' R classes and tells Robolectric where the manifest and resource APK are.
set -euo pipefail
t=target; rm -rf "$t/aar" "$t/gen"; mkdir -p "$t/classes" "$t/gen" "$t/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt v1 knows neither aapt2's <id> tag nor android:lStar (API 31, framework-res is API 29).
  sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' \
         -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$d"/res/values/*.xml
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/gen" -F "$t/resources.apk"
# The app's own R is the committed src/main/java/com/example/listecourses/R.java (public.xml pins its ids).
rm -r "$t/gen/com/example"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.example.listecourses
CFG
