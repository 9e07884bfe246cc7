#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}: their classes go
# to target/classes; aapt (v1, against Debian's API 29 framework-res) makes R.java for the app and
# every AAR package, and target/android/resources.ap_ for Robolectric.
set -euo pipefail
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for f in $T/aars/*/*.aar; do
  [ -f "$f" ] || continue
  rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"
  for jar in "${f%.aar}"/classes.jar "${f%.aar}"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
done
# rewrite what aapt v1 and API 29 reject in the AARs' resources
for v in $T/aars/main/*/res/values*/*.xml; do
  [ -f "$v" ] || continue
  sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
         -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
         -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' "$v"
done
for v in $T/aars/main/*/res/*/*.xml; do
  case "$v" in */res/values*) continue;; esac
  sed -i 's#"@id/#"@+id/#g' "$v"
done
rm -rf $T/aars/main/*/res/*-v3[0-9]*
res_args=(-S src/main/res)
pkgs=()
for aar in $T/aars/main/*/; do
  if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then
    res_args+=(-S "${aar}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r $T/android
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/android/resources.ap_
